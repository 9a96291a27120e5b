/*
 * Loads one page of a category's collections and turns each into a row of renderable faces with an
 * optional link to the full collection. The server's hasMore flag is returned with the rows so the
 * caller can ask for the next offset.
 */
package slide.watchFrenzy.nativeshell

import kotlin.Pair
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** GET /api/category/<slug>?device=wear — collection rows of a category plus the server's hasMore flag. One page per call. */
internal fun ShellApi.category(slug: String, offset: Int, limit: Int): Pair<List<FaceRowData>, Boolean> {
    val root = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/category/$slug?device=wear&offset=$offset&limit=$limit"))
    val colsArr = root.getJSONArray("collections")
    // A row whose faces are all filtered out is dropped, so there can be fewer rows than
    // collections.
    val rows = (0 until colsArr.length()).map { ci ->
        val col = colsArr.getJSONObject(ci)
        val watchesArr = col.getJSONArray("watches")
        val faces = (0 until watchesArr.length()).map { ShellApi.parseFace(watchesArr.getJSONObject(it)) }.filter { it.shape in RENDERABLE_SHAPES }
        // An empty or missing slug gives a null source, so that row links nowhere.
        FaceRowData(col.optString("name"), faces, col.optString("slug").takeIf { it.isNotEmpty() }?.let { GridSource.Collection(it) })
    }.filter { it.faces.isNotEmpty() }
    // A missing hasMore reads as false, which ends paging.
    return rows to root.optBoolean("hasMore")
}
