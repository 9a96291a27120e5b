/*
 * Sends a follow or unfollow request for the profile and, when the server accepts it, mirrors the
 * new state in the shared Compose values.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class FollowToggleTask(
    private val profile: Profile,
    private val next: Boolean,
    private val following: MutableState<Boolean>,
    private val followers: MutableState<Int>,
    private val followBusy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (ShellApi.setFollowing(profile.id, next)) {
            following.value = next
            // With 10 followers, following gives 11 and unfollowing gives 9.
            followers.value = followers.value + if (next) 1 else -1
        }
        // Reached after a true or false result, so a refused request also clears busy.
        followBusy.value = false
    }
}
