/*
 * Stores queries as a JSON array of objects in private preferences; add and remove each read the
 * whole list, filter it, and rewrite it.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Recent search queries: newest first, deduped case-insensitively, capped at 10 ("recent" key). */
internal object RecentSearches {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("shell_search", Context.MODE_PRIVATE)
    /**
     * Malformed stored JSON yields an empty list instead of throwing.
     */
    fun get(c: Context): List<String> = runCatching {
        val a = JSONArray(prefs(c).getString("recent", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).getString("query") }
    }.getOrDefault(emptyList())
    private fun save(c: Context, list: List<String>) {
        val a = JSONArray()
        // Each saved entry gets the same current timestamp; get never reads it.
        list.take(10).forEach { a.put(JSONObject().put("query", it).put("timestamp", System.currentTimeMillis())) }
        prefs(c).edit().putString("recent", a.toString()).apply()
    }
    /**
     * Adding "Cat" to ["cat", "dog"] stores ["Cat", "dog"].
     */
    fun add(c: Context, q: String) = save(c, listOf(q) + get(c).filterNot { it.equals(q, ignoreCase = true) })
    fun remove(c: Context, q: String) = save(c, get(c).filterNot { it.equals(q, ignoreCase = true) })
}
