/*
 * Posts a follow or unfollow for the signed-in user on the IO dispatcher and reduces the outcome
 * to a Boolean.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Follow/unfollow a user now (api/follow). True when the server accepted it. */
internal suspend fun ShellApi.setFollowing(userId: String, follow: Boolean): Boolean = withContext(Dispatchers.IO) {
    // With no own user id there is no follower, so it returns false without sending a request.
    val followerId = myUserId() ?: return@withContext false
    try {
        val (code, _) = postJson(
            "api/follow",
            JSONObject()
                .put("followerId", followerId)
                .put("followingId", userId)
                .put("action", if (follow) "follow" else "unfollow"),
        )
        // Any 2xx status counts as success, and the response body is ignored.
        code in 200..299
    } catch (e: Throwable) {
        false
    }
}
