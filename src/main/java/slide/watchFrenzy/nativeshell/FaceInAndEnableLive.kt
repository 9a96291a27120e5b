package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/**
 * Suspends until the spring settles at 1, so live content is enabled only after the pop-in ends.
 */
private suspend fun faceInAndEnableLive(faceIn: Animatable<Float, AnimationVector1D>, liveAllowed: MutableState<Boolean>) {
    // Pop the face in with a spring.
    faceIn.animateTo(
        1f,
        spring(dampingRatio = 0.55f, stiffness = 170f)
    )
    // Only once the face is fully shown is live content allowed.
    liveAllowed.value = true
}
