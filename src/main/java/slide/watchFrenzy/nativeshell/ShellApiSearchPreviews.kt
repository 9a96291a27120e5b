/*
 * Fetches up to 150 search previews for a query, optional features and colour, keeping only
 * renderable face shapes.
 */
package slide.watchFrenzy.nativeshell

import java.net.URLEncoder
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Search previews — GET /api/search/suggest `{previews[]}`, limited to 150. */
internal suspend fun searchPreviews(features: Collection<String>, color: String?, q: String): List<SearchPreview> {
    val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
    // Features are joined, then encoded as one value: [round, digital] gives
    // "&features=round%2Cdigital".
    val tag = if (features.isEmpty()) "" else "&features=${enc(features.joinToString(","))}"
    val clr = if (color != null) "&colors=${enc(color)}" else ""
    val resp = ShellApi.get("${DevFeatures.serverURL}/api/search/suggest?q=${enc(q)}&device=wear&limit=150$tag$clr")
    // A missing previews array returns an empty list.
    val arr = JSONObject(resp).optJSONArray("previews") ?: return emptyList()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { SearchPreview(ShellApi.parseFace(it), it.optString("author")) }
        .filter { it.face.shape in RENDERABLE_SHAPES }
}
