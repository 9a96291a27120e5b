package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** "VS" badge — pops in with a bouncier spring. */
internal suspend fun animateVs(vs: Animatable<Float, AnimationVector1D>) {
    // The lower damping of 0.45 gives a visible overshoot before it settles at 1f.
    vs.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 260f))
}
