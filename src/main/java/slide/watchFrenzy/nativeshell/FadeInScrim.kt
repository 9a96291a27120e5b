/*
 * Suspends while the caller's scrim value tweens to 1 over 380 ms, starting from whatever value it
 * holds.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fade the scrim in. */
internal suspend fun fadeInScrim(scrim: Animatable<Float, AnimationVector1D>) {
    scrim.animateTo(1f, tween(380))
}
