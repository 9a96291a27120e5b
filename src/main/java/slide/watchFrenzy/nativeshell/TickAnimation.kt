/*
 * Suspends while the caller's tick value springs to 1.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Spring the tick progress to 1. */
internal suspend fun tickAnimation(tick: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.45 is below 1, so the value overshoots 1 before settling at stiffness
    // 380.
    tick.animateTo(1f, spring(0.45f, 380f))
}
