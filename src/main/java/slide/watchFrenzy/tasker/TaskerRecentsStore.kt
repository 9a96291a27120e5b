/*
 * Keeps a most-recent-first list of watch entries (id, name, timestamp) as one JSON array string
 * in private shared preferences. record and updateName each read the current list through list,
 * change a copy, and write it back through persist. The three public methods are synchronized on
 * this object, so those read-modify-write steps don't interleave within the process. On read,
 * entries with an empty id are skipped, and unparsable data gives an empty list.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

object TaskerRecentsStore {
    private const val PREFS = "watchmaker"
    private const val KEY = "tasker_recents"
    /**
     * Only record applies this cap; updateName never changes the entry count.
     */
    private const val MAX = 50

    data class Entry(val id: String, val name: String, val ts: Long)

    @Synchronized
    fun record(context: Context, watchId: String, watchName: String = "") {
        /**
         * Empty ids are rejected here because list would skip them on the next read anyway.
         */
        if (watchId.isEmpty()) return
        try {
            val list = list(context).toMutableList()
            // Keep the existing name when the caller passes none; otherwise
            // the given name overwrites it.
            val preserved = list.firstOrNull { it.id == watchId }?.name.orEmpty()
            // Removing before re-adding keeps each id at most once, so recording a known watch
            // moves it to the front: [B, A] plus A becomes [A, B].
            list.removeAll { it.id == watchId }
            val resolved = if (watchName.isNotEmpty()) watchName else preserved
            list.add(0, Entry(watchId, resolved, System.currentTimeMillis()))
            // Keeps the newest MAX entries; when a 51st is added, the oldest one at the end is
            // dropped.
            persist(context, list.take(MAX))
        } catch (e: Exception) {
            Log.d("dd", "TaskerRecentsStore.record error: ${e.message}")
        }
    }

    /**
     * Update the cached name for a single watch without bumping its timestamp.
     * No-op if the watch isn't in the recents list or the name already matches.
     */
    @Synchronized
    fun updateName(context: Context, watchId: String, name: String) {
        if (watchId.isEmpty() || name.isEmpty()) return
        try {
            val list = list(context).toMutableList()
            val idx = list.indexOfFirst { it.id == watchId }
            if (idx < 0) return
            // Skips the write when nothing would change.
            if (list[idx].name == name) return
            list[idx] = list[idx].copy(name = name)
            persist(context, list)
        } catch (e: Exception) {
            Log.d("dd", "TaskerRecentsStore.updateName error: ${e.message}")
        }
    }

    @Synchronized
    fun list(context: Context): List<Entry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val id = o.optString("id")
                    if (id.isEmpty()) continue
                    // optString and optLong give "" and 0 for missing fields instead of throwing.
                    add(Entry(id, o.optString("name"), o.optLong("ts")))
                }
            }
        } catch (e: Exception) {
            Log.d("dd", "TaskerRecentsStore.list parse error: ${e.message}")
            emptyList()
        }
    }

    private fun persist(context: Context, list: List<Entry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(JSONObject().apply {
                put("id", e.id); put("name", e.name); put("ts", e.ts)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
