/*
 * Suspends while shake plays a swing that alternates sides and fades to rest, but only when failed
 * is true; otherwise it returns at once and leaves the animatable untouched.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

/** Plays a short horizontal shake on `shake` when publishing failed. */
internal suspend fun shakeOnFailure(failed: Boolean, shake: Animatable<Float, AnimationVector1D>) {
    if (failed) {
        shake.animateTo(
            targetValue = 0f,
            animationSpec = keyframes {
                // Offsets go -18, 16, -10, 6 and reach 0 at 420 ms, which is the full duration and
                // the target value, so the shake ends at rest.
                durationMillis = 420
                -18f at 60
                16f at 140
                -10f at 220
                6f at 300
                0f at 420
            },
        )
    }
}
