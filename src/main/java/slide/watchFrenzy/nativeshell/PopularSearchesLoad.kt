package slide.watchFrenzy.nativeshell

import java.net.URLEncoder
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Loads popular search queries matching q. Entries may be plain strings or objects with a "query"
// field; blank ones are dropped.
internal suspend fun popularSearchesLoad(q: String): List<String> {
    val arr = JSONObject(
        ShellApi.get(
            "${DevFeatures.serverURL}/api/search/popular?q=" +
                URLEncoder.encode(q, "UTF-8") + "&device=wear&limit=6",
        ),
    ).optJSONArray("queries") ?: return emptyList()
    return (0 until arr.length())
        .map { arr.get(it) }
        .mapNotNull { (it as? String) ?: (it as? JSONObject)?.optString("query") }
        .filter { it.isNotBlank() }
}
