/*
 * Loads one watch face's record from the server on the IO dispatcher and maps its JSON fields into
 * a FaceDetail, using defaults for absent values instead of failing.
 */
package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.detail(id: String): FaceDetail = withContext(Dispatchers.IO) {
    val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/$id"))
    // Several string fields drop the literal "null" that optString yields for a JSON null and fall
    // back to an empty string. dominantColor is kept only when it is exactly six characters,
    // otherwise it is null. features is split on commas, trimmed and stripped of blanks, so "a,
    // ,b" becomes {a, b}.
    FaceDetail(
        author = o.optString("author"),
        authorId = o.optString("author_id"),
        isPartner = o.optBoolean("is_partner"),
        likes = o.optInt("like_count"),
        features = o.optString("features").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
        dominantColor = o.optString("dominant_color").takeIf { it.length == 6 },
        isFree = o.optBoolean("is_free"),
        wffToken = o.optString("wff_token").takeIf { it != "null" } ?: "",
        description = o.optString("description").takeIf { it != "null" } ?: "",
        views = o.optInt("view_count"),
        createdDate = o.optString("created_date").takeIf { it != "null" } ?: "",
        tags = o.optString("tags").takeIf { it != "null" } ?: "",
        tagsAdmin = o.optString("tags_admin").takeIf { it != "null" } ?: "",
        featuresCsv = o.optString("features").takeIf { it != "null" } ?: "",
        remixable = o.optBoolean("is_remixable", true),   // default true: only an explicit false disables Remix
        wfotwWinDate = o.optString("wfotw_win_date").takeIf { it != "null" } ?: "",
        buildSource = o.optString("build_source").takeIf { it != "null" } ?: "",
    )
}
