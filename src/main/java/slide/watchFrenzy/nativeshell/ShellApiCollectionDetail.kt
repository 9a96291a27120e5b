/*
 * Fetches one collection and returns its metadata together with its watch faces, limited to
 * renderable shapes.
 */
package slide.watchFrenzy.nativeshell

import kotlin.Pair
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** GET /api/collection/<slug>?device=wear — a collection's metadata + its (filtered, watch-only) faces. */
internal fun ShellApi.collectionDetail(slug: String): Pair<CollectionInfo, List<Face>> {
    val root = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/collection/$slug?device=wear"))
    // watches is required, and a missing array throws.
    val arr = root.getJSONArray("watches")
    // A missing collection object gives an empty one, so every info field falls back to "".
    val c = root.optJSONObject("collection") ?: JSONObject()
    // optString returns the text "null" for JSON null, and this maps that case and missing keys to
    // "".
    fun opt(k: String) = c.optString(k).takeIf { it != "null" } ?: ""
    val info = CollectionInfo(opt("id"), opt("name"), opt("description"), opt("author"))
    // Faces with shapes outside RENDERABLE_SHAPES are dropped, so the list can be empty.
    val faces = (0 until arr.length()).map { ShellApi.parseFace(arr.getJSONObject(it)) }.filter { it.shape in RENDERABLE_SHAPES }
    return info to faces
}
