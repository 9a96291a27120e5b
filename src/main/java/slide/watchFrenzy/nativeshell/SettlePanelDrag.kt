/*
 * Animates the panel drag offset back to zero with a slightly underdamped spring, so it may
 * overshoot a little before resting.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun settlePanelDrag(panelDrag: Animatable<Float, AnimationVector1D>) {
    panelDrag.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 250f))
}
