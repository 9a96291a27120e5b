/*
 * Returns a tap handler that stores rgb, ticking haptics only when not already selected.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

fun TapColorAction(
    selected: Boolean,
    haptics: Haptics,
    rgb: Int,
    ucolor: MutableState<Int?>,
): () -> Unit {
    return {
        if (!selected) haptics.tick()
        ucolor.value = rgb
    }
}
