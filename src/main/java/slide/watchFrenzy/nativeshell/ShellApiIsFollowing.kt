package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Whether the signed-in user follows [userId]. False when there is no
    signed-in user, and any failure reads as not following. */
suspend fun ShellApi.isFollowing(userId: String): Boolean = withContext(Dispatchers.IO) {
    val me = myUserId() ?: return@withContext false
    try {
        val json = JSONObject(get("${DevFeatures.serverURL}/api/user/$userId?device=wear&currentUserId=$me"))
        // Comparing to true turns a missing user object or flag into not following.
        json.optJSONObject("user")?.optBoolean("isFollowing") == true
    } catch (e: Throwable) { false }
}
