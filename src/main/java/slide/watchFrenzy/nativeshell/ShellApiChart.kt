/*
 * Fetches the chart for one tier and pairs each entry's rank fields with its nested watch's face
 * and author.
 */
package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** GET /api/chart?platform=android&tier=<tier>&limit=100 — chart entries with position, movement, face and author. */
internal fun ShellApi.chart(tier: String): List<ChartEntry> {
    val root = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/chart?platform=android&tier=$tier&limit=100"))
    val arr = root.getJSONArray("chart")
    // No shape filter is applied here, so every chart entry is kept.
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // getJSONObject throws if an entry lacks a watch object, which fails the whole call.
        val w = o.getJSONObject("watch")
        // A missing position or movement becomes 0.
        ChartEntry(o.optInt("position"), o.optInt("movement"), ShellApi.parseFace(w), w.optString("author"), w.optString("author_id"))
    }
}
