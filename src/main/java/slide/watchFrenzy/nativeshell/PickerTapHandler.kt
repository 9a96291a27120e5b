/*
 * Picks a colour from one tap on the image: the tap is scaled to a bitmap pixel, a haptic tick
 * plays, that pixel's RGB goes as hex to setHex, and the sampling state is then set to null.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PickerTapHandler(
    private val img: Bitmap,
    private val haptics: Haptics,
    private val onPreview: (String) -> Unit,
    private val hexState: MutableState<String>,
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
    private val valueState: MutableFloatState,
    private val samplingState: MutableState<Bitmap?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            // Map the tap from view coordinates to a pixel of the bitmap
            val bx = (offset.x / size.width * img.width).toInt().coerceIn(0, img.width - 1)
            // Example: a 200 px wide view over a 100 px bitmap maps x=150 to 75, while a tap on
            // the far edge gives 100, which coerceIn clamps to 99.
            val by = (offset.y / size.height * img.height).toInt().coerceIn(0, img.height - 1)
            haptics.tick()
            // Masking drops the alpha byte, so 0xFF12AB34 becomes "12ab34", always six lowercase
            // digits.
            val hex = "%06x".format(img.getPixel(bx, by) and 0xFFFFFF)
            setHex(onPreview, hexState, hueState, satState, valueState, hex)
            setSampling(samplingState, null)
        }
    }
}
