/*
 * Fetches one category's Android leaderboard on the IO dispatcher and returns it as a Triple of
 * entries, viewer user id and updated-at string. Nothing here catches errors, so a malformed body
 * throws to the caller.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** The leaderboard screen's data in one call. */
suspend fun ShellApi.leaderboard(category: String): Triple<List<BoardEntry>, String?, String?> = withContext(Dispatchers.IO) {
    val json = JSONObject(get("${DevFeatures.serverURL}/api/leaderboard?category=$category&platform=android"))
    // A missing "entries" array reads as an empty list, not an error.
    val entriesJson = json.optJSONArray("entries") ?: JSONArray()
    val arr = (0 until entriesJson.length()).map { entriesJson.getJSONObject(it) }
    val entries = arr.map {
        // isNull is also true for a missing key, so an absent previousRank stays null instead of
        // becoming optInt's 0.
        BoardEntry(
            rank = it.optInt("rank"),
            previousRank = if (it.isNull("previousRank")) null else it.optInt("previousRank"),
            userId = it.optString("userId"),
            username = it.optString("username"),
            score = it.optLong("score"),
        )
    }
    // A blank value, or a JSON null (which optString turns into the string "null"), becomes a
    // Kotlin null.
    val viewer = json.optString("viewerUserId").takeUnless { it.isBlank() || it == "null" }
    val updatedAt: String? = json.optString("updatedAt").takeUnless { it.isBlank() || it == "null" }
    Triple(entries, viewer, updatedAt)
}
