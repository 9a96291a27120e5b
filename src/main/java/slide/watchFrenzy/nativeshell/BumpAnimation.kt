/*
 * Suspends while the caller's Animatable rises briefly past 1 and then settles back, as two
 * sequential steps.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Quick overshoot to 1.07, then spring back to 1. */
internal suspend fun bumpAnimation(bump: Animatable<Float, AnimationVector1D>) {
    bump.animateTo(1.07f, tween(90))
    // Runs only after the 90 ms rise ends; a damping ratio of 0.4 is below 1, so the value wobbles
    // around 1 before resting.
    bump.animateTo(1f, spring(0.4f, 400f))
}
