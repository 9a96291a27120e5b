/*
 * Fetches the top-designers listing for wear devices on the IO dispatcher and parses its "popular"
 * and "rising" arrays into two Designer lists through one shared local parser.
 */
package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.designers(): Pair<List<Designer>, List<Designer>> = withContext(Dispatchers.IO) {
    val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/designers/top?device=wear"))
    fun parse(key: String): List<Designer> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { d ->
            val topIds = d.optJSONArray("topWatchIds")
            Designer(
                d.optString("userId"), d.optString("username"), d.optInt("watchCount"),
                (0 until (topIds?.length() ?: 0)).map { topIds!!.getString(it) },
            )
        }
    }
    parse("popular") to parse("rising")
}
