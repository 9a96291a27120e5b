/*
 * Loads the drops feed for one filter from the server on the IO dispatcher and turns each JSON
 * object into a Drop, with the drop's watch fields packed into a Face. Absent keys take org.json's
 * opt defaults (empty string, 0, false), and several optional text fields also map the literal
 * string "null" to empty.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.drops(filter: String): List<Drop> = withContext(Dispatchers.IO) {
    // Only the first page is requested (limit 60, offset 0); a body that isn't a JSON array makes
    // the constructor throw JSONException, which reaches the caller uncaught.
    val json = JSONArray(ShellApi.get("${DevFeatures.serverURL}/api/drops?platform=android&filter=$filter&limit=60&offset=0"))
    (0 until json.length()).map { json.getJSONObject(it) }.map { d ->
        Drop(
            id = d.optString("drop_id"),
            isVideo = d.optString("media_type") == "video",
            mediaUrl = d.optString("media_url"),
            thumbUrl = d.optString("thumbnail_url"),
            caption = d.optString("caption").let { if (it == "null") "" else it },
            username = d.optString("username"),
            userId = d.optString("user_id"),
            likeCount = d.optInt("like_count"),
            liked = d.optBoolean("viewer_liked"),
            commentCount = d.optInt("comment_count"),
            syncCount = d.optInt("watch_sync_count"),
            face = Face(
                d.optString("item_id"),
                d.optString("watch_name"),
                d.optString("watch_shape"),
                0,
                null,
            ),
            watchIsFree = d.optBoolean("watch_is_free"),
            wffToken = d.optString("watch_wff_token").let { if (it == "null") "" else it },
            createdAt = d.optString("created_at").let { if (it == "null") "" else it },
            authorId = d.optString("watch_author_id").let { if (it == "null") "" else it },
            authorName = d.optString("watch_author_username").let { if (it == "null") "" else it },
            device = d.optString("watch_device").let { if (it == "null") "" else it },
        )
    }
}
