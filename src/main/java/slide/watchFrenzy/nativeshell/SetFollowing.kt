package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

/**
 * Confirm the follow change with the server; revert on failure.
 * [on] is the state before the tap.
 */
internal suspend fun setFollowing(
    detail: FaceDetail,
    on: Boolean,
    following: MutableState<Boolean>,
) {
    // Sends the opposite of the pre-tap state; on failure the UI flips back to it.
    val ok = ShellApi.setFollowing(detail.authorId, !on)
    if (!ok) following.value = on
}
