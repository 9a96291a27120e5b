package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Like a drop. Returns the new `(liked, likeCount)` pair, or null when the
 *  request fails or the server doesn't answer 200. */
suspend fun ShellApi.likeDrop(id: String): Pair<Boolean, Int>? = withContext(Dispatchers.IO) {
    val con = open("${DevFeatures.serverURL}/api/drops/$id/like")
    try {
        // Must be set before responseCode is read, because that read sends the request.
        con.requestMethod = "POST"
        if (con.responseCode != 200) return@withContext null
        val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        json.optBoolean("liked") to json.optInt("like_count")
    } catch (e: Exception) {
        null
    } finally {
        // Runs on every path, including the early null return.
        con.disconnect()
    }
}
