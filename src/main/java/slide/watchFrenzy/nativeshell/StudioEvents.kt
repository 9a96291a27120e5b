package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Tiny in-process signal: a counter that is bumped when a draft is saved, so
 * observers can refresh.
 */
object StudioEvents {
    /**
     * Compose state, so composables reading it recompose on each bump; only changes in the count
     * matter, not its value.
     */
    var saved: Int by mutableIntStateOf(0)
}
