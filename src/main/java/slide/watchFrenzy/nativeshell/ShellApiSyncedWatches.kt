package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import slide.watchFrenzy.DevFeatures

/** The faces the signed-in user recently synced to the watch, newest first: what a new drop can show. */
internal suspend fun ShellApi.syncedWatches(): List<SyncedWatch> = withContext(Dispatchers.IO) {
    // The answer is a bare array. item_id is preferred over id, and entries with neither are
    // dropped. Duplicates keep their first, newest entry. Shape defaults to "R".
    val json = JSONArray(get("${DevFeatures.serverURL}/api/recents?device=wear&limit=50"))
    (0 until json.length()).map { json.getJSONObject(it) }
        .map { SyncedWatch(it.optString("item_id").ifEmpty { it.optString("id") }, it.optString("title"), it.optString("shape", "R")) }
        .filter { it.id.isNotEmpty() }
        .distinctBy { it.id }
}
