package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.detail(id: String): FaceDetail = withContext(Dispatchers.IO) {
    val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/$id"))
    FaceDetail(
        author = o.optString("author"),
        authorId = o.optString("author_id"),
        isPartner = o.optBoolean("is_partner"),
        likeCount = o.optInt("like_count"),
        features = o.optString("features").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
        dominant = o.optString("dominant_color").takeIf { it.length == 6 },
        isFree = o.optBoolean("is_free"),
        wffToken = o.optString("wff_token").takeIf { it != "null" } ?: "",
        description = o.optString("description").takeIf { it != "null" } ?: "",
        viewCount = o.optInt("view_count"),
        createdDate = o.optString("created_date").takeIf { it != "null" } ?: "",
        tags = o.optString("tags").takeIf { it != "null" } ?: "",
        tagsAdmin = o.optString("tags_admin").takeIf { it != "null" } ?: "",
        features_raw = o.optString("features").takeIf { it != "null" } ?: "",
        isRemixable = o.optBoolean("is_remixable", true),   // default true: only an explicit false disables Remix
        wfotwWinDate = o.optString("wfotw_win_date").takeIf { it != "null" } ?: "",
        buildSource = o.optString("build_source").takeIf { it != "null" } ?: "",
    )
}
