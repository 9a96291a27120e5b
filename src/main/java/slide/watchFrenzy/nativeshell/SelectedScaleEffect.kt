/*
 * Returns a graphics-layer block that enlarges selected items by 10% and leaves unselected ones
 * unscaled.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.GraphicsLayerScope

fun SelectedScaleEffect(selected: Boolean): GraphicsLayerScope.() -> Unit {
    return {
        if (selected) {
            scaleX = 1.1f
            scaleY = 1.1f
        }
    }
}
