package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the matchup entrance animation to its end value. */
internal suspend fun animateEnter(enter: Animatable<Float, AnimationVector1D>) {
    // Ends at 1f. The damping ratio under 1 lets it overshoot a little.
    enter.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 200f))
}
