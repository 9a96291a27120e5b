/*
 * Holds publish state in Compose snapshot state, so composables that read label, value, preview or
 * faceId recompose when they change. step sets the label and progress value in one call.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ---------------------------------------------------------------------------
// Publish progress
// ---------------------------------------------------------------------------

/** Observable publish state: step label, progress value, preview and resulting face id. */
@Stable
class PublishProgress {
    var label by mutableStateOf("Preparing your watch face")
    /**
     * Progress starts at 0f; step stores whatever value it is given, with no clamping to a range.
     */
    var value by mutableFloatStateOf(0f)
    var preview by mutableStateOf<Bitmap?>(null)
    /**
     * Stays null until a caller assigns the resulting face id.
     */
    var faceId by mutableStateOf<String?>(null)

    fun step(label: String, value: Float) {
        this.label = label
        this.value = value
    }
}
