/*
 * Jumps the panel drag offset to t without animation, clamping negatives, so -12f becomes 0f.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapPanelDrag(panelDrag: Animatable<Float, AnimationVector1D>, t: Float) {
    panelDrag.snapTo(t.coerceAtLeast(0f))
}
