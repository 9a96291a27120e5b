package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Eyedropper drag: press over the face to sample the pixel under the finger; dragging keeps
 * updating. Lift to commit, or touch outside the face to cancel.
 */
internal class EyedropperGestureHandler(
    private val onEnd: (Int?) -> Unit,
    private val probe: StudioFaceProbe,
    private val host: View,
    private val shot: Bitmap,
    private val touchState: MutableState<Offset?>,
    private val pixelState: MutableState<Pair<Int, Int>?>,
    private val onMove: (Int) -> Unit,
    private val colourState: MutableState<Int?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            // Only the first press decides cancellation; once started, a drag that strays off the
            // face keeps the last sampled colour.
            if (faceAt(probe, host, shot, down.position) == null) {
                down.consume(); onEnd(null); return@awaitEachGesture // touch missed the face — cancel
            }
            var pos = down.position
            while (true) {
                // Positions off the face skip the update, so touch, pixel and colour states hold
                // their last values.
                faceAt(probe, host, shot, pos)?.let { (fx, fy) ->
                    setTouch(touchState, pos)
                    setPixel(pixelState, fx to fy)
                    val px = shot.getPixel(fx, fy)
                    setColour(colourState, px)
                    onMove(px)
                }
                // An event with no changes ends the gesture and commits like a lift.
                val change = awaitPointerEvent().changes.firstOrNull() ?: break
                change.consume()
                if (!change.pressed) break
                pos = change.position
            }
            // Commits whatever colourState holds, which may be a value from an earlier gesture if
            // nothing was sampled in this one.
            onEnd(colourState.value) // lift → keep the sampled colour
        }
    }
}
