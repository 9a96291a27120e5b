/*
 * Plays a bouncy heart pop from 0.6 back to 1, unless the like burst count reads zero.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun heartPopAnimation(heartPop: Animatable<Float, AnimationVector1D>, likeBurst: MutableState<Int>) {
	if (readLikeBurst(likeBurst) == 0) return
	heartPop.snapTo(0.6f)
	// A damping ratio of 0.35, below 1, lets the value overshoot 1 before settling.
	heartPop.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 500f))
}
