package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Watches the first down of each press in the initial pass without consuming
 * it. While arranging, a press whose root-coordinate position lies outside the
 * strip bounds ends arrange mode.
 */
internal class StripArrangeGesture(
    private val arranging: MutableState<Boolean>,
    private val stripBounds: MutableState<Rect>,
    private val rootOrigin: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down =
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (arranging.value) {
                // Local to root: (10, 5) plus origin (100, 200) gives (110, 205), matching
                // stripBounds.
                val posRoot = down.position + rootOrigin.value
                if (!stripBounds.value.contains(posRoot)) {
                    arranging.value = false
                }
            }
        }
    }
}
