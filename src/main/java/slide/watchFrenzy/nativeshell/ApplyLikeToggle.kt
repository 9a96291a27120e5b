/*
 * Reconciles the liked flag with the result of ShellApi.toggleLike, restoring the prior value
 * `was` when the call returns null.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal suspend fun applyLikeToggle(
	face: Face,
	was: Boolean,
	liked: MutableState<Boolean>,
	likeDelta: MutableState<Int>
) {
	val truth = ShellApi.toggleLike(face.id)
	if (truth == null) {
		setLiked(liked, was)
	} else {
		setLiked(liked, truth)
		// The like delta changes only when the result differs from was, by plus or minus one.
		if (truth != was) setLikeDelta(likeDelta, likeDeltaValue(likeDelta) + if (truth) 1 else -1)
	}
}
