package slide.watchFrenzy.nativeshell

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** The signed-in user's notifications on the backend: the list, and marking some read. */
object NotificationsApi {
    /**
     * GET api/notifications: notifications[]{id, type, title, read, createdAt, actorId, actorName, itemId,
     * itemName, itemShape}, newest first. Errors are thrown to the caller.
     */
    suspend fun list(): List<ShellNotification> = withContext(Dispatchers.IO) {
        // A missing "notifications" array reads as an empty list; a body that isn't JSON throws.
        val a = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/notifications")).optJSONArray("notifications") ?: JSONArray()
        // Every entry needs an "id" or the whole call throws; other fields fall back to "" or
        // false.
        List(a.length()) { a.getJSONObject(it) }.map { o ->
            ShellNotification(
                id = o.getString("id"),
                type = o.optString("type"),
                title = o.optString("title"),
                read = o.optBoolean("read"),
                createdAt = o.optString("createdAt"),
                actorId = o.optString("actorId"),
                actorName = o.optString("actorName"),
                itemId = o.optString("itemId"),
                itemName = o.optString("itemName"),
                itemShape = o.optString("itemShape"),
            )
        }
    }

    /** POST api/notifications/read {ids}: true when the server took it; a failure only leaves them unread. */
    suspend fun markRead(ids: List<Long>): Boolean = try {
        // Any status outside 200..299, or any exception, gives false.
        ShellApi.postJson("api/notifications/read", JSONObject().put("ids", JSONArray(ids))).first in 200..299
    } catch (e: CancellationException) {
        // Rethrown so a cancelled caller stops instead of reading as a failed call.
        throw e
    } catch (e: Exception) {
        false
    }
}
