/*
 * Runs a single kick animation, moving the value linearly from 0 to 1 over 520 ms, then back to 0.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

private suspend fun circleActionKick(kick: Animatable<Float, AnimationVector1D>) {
    kick.snapTo(0f)
    kick.animateTo(1f, tween(520, easing = LinearEasing))
    // Ending at 0 means the value rests between kicks.
    kick.snapTo(0f)
}
