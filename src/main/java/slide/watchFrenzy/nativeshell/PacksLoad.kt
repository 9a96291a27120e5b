package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Loads a page of curated collections, each already carrying its watches. Faces with shapes that
// can't be rendered are dropped, and collections left with no faces are filtered out. Returns the
// rows and whether more pages exist.
internal suspend fun ShellApi.packs(offset: Int, limit: Int): Pair<List<FaceRowData>, Boolean> {
    val json = JSONObject(
        ShellApi.get("${DevFeatures.serverURL}/api/collections/home?device=wear&collectionLimit=$limit&watchLimit=10&offset=$offset")
    )
    val pack = json.getJSONArray("collections")
    val rows = (0 until pack.length()).map { pack.getJSONObject(it) }.map { c ->
        val watches = c.getJSONArray("watches")
        // Shapes are filtered after parsing, so each page can hold fewer than watchLimit faces per
        // row.
        val faces = (0 until watches.length())
            .map { ShellApi.parseFace(watches.getJSONObject(it)) }
            .filter { it.shape in RENDERABLE_SHAPES }
        FaceRowData(
            title = c.optString("name"),
            faces = faces,
            seeAll = c.optString("slug").takeIf { it.isNotEmpty() }?.let { GridSource.Collection(it) },
        )
    }.filter { it.faces.isNotEmpty() }
    // Missing pagination is read as no further pages, so paging stops instead of looping.
    val hasMore = json.optJSONObject("pagination")?.optBoolean("hasMore") ?: false
    return rows to hasMore
}
