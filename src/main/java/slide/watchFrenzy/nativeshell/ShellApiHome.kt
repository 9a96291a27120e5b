/*
 * Builds the home screen's rows from the server's section list, working on the IO dispatcher. Each
 * section's watches go through parseFace and are kept only if their shape is in RENDERABLE_SHAPES.
 * A section with too few faces left is dropped. Each row that survives gets optional WFOTW
 * metadata and a GridSource, which is worked out from its see-all link.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Section feeds, as the server assembles them. A 404 from /api/home returns
 *  null. */
suspend fun ShellApi.home(): List<FaceRowData>? = withContext(Dispatchers.IO) {
    val con = open("${DevFeatures.serverURL}/api/home")
    // The 404 check comes before the body is read, so a 404 returns null without any JSON parsing.
    if (con.responseCode == 404) return@withContext null
    val json = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
    // A missing "sections" array throws JSONException here, and that exception reaches the caller.
    val sections = json.getJSONArray("sections")
    (0 until sections.length()).map { sections.getJSONObject(it) }.mapNotNull { sec ->
        val arr = sec.getJSONArray("watches")
        // org.json's optString gives "" for a missing key and "null" for a JSON null, so both
        // cases become an empty string.
        val seeAll = sec.optString("seeAllHref").takeUnless { it.isBlank() || it == "null" }.orEmpty()
        val faces = (0 until arr.length()).map { parseFace(arr.getJSONObject(it)) }
            .filter { f -> f.shape in RENDERABLE_SHAPES }
        // Rows with fewer than 3 renderable faces are dropped, except a
        // non-empty WFOTW row.
        if (faces.size < 3 && !(sec.optString("id") == "wfotw" && faces.isNotEmpty())) return@mapNotNull null
        // The author comes from the first watch in the section rather than from wfotwMeta, and
        // missing counts default to 0.
        val wfotw = sec.optJSONObject("wfotwMeta")?.let {
            Wfotw(
                author = arr.optJSONObject(0)?.optString("author").orEmpty(),
                daysLeft = it.optInt("daysLeft"),
                installs = it.optInt("installs"),
            )
        }
        // For example, "/feed/new" becomes Feed("new") and "/collection/abc" becomes
        // Collection("abc"). An empty or unrecognised link falls back to a Feed keyed by the
        // section id.
        val source = when {
            seeAll.startsWith("/feed/") -> GridSource.Feed(seeAll.removePrefix("/feed/"))
            seeAll.startsWith("/collection/") -> GridSource.Collection(seeAll.removePrefix("/collection/"))
            else -> GridSource.Feed(sec.optString("id"))
        }
        FaceRowData(sec.optString("title"), faces, source, wfotw)
    }
}
