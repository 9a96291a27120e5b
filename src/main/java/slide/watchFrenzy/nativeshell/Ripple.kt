/*
 * Suspends while a caller-owned ripple value advances to 1 at constant speed.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Run the ripple progress linearly to 1. */
internal suspend fun rippleAnimation(ripple: Animatable<Float, AnimationVector1D>) {
    // With linear easing and a start of 0, the value is 0.5 at 350 ms.
    ripple.animateTo(1f, tween(700, easing = LinearEasing))
}
