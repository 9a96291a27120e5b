package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Add or remove [watchId] on a collection
 * (POST api/collection/{id}/toggle-watch). Returns the new membership
 * (true = now on the collection) or null on failure.
 */
internal suspend fun ShellApi.toggleInCollection(collectionId: String, watchId: String): Boolean? = withContext(Dispatchers.IO) {
    val (code, json) = try {
        postJson(
            "api/collection/$collectionId/toggle-watch",
            JSONObject().put("watchId", watchId),
        )
    } catch (e: Throwable) {
        // A request failure returns null, the same as a rejected status.
        return@withContext null
    }
    // A success response without a body or "added" field gives null or false respectively.
    if (code in 200..299) json?.optBoolean("added") else null
}
