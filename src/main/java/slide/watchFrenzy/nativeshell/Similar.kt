package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * "More like this" for one watch. The server results are filtered to
 * [RENDERABLE_SHAPES], so the list may be shorter than [limit].
 * Returns the renderable faces plus whether the server reported the
 * source as "author".
 */
internal suspend fun ShellApi.similar(id: String, limit: Int): Pair<List<Face>, Boolean> = withContext(Dispatchers.IO) {
    // The device is fixed to wear, whatever the caller renders on.
    val json = JSONObject(get("${DevFeatures.serverURL}/api/similar/$id?limit=$limit&device=wear"))
    val arr = json.optJSONArray("results") ?: JSONArray()
    // Every entry is parsed before filtering, so a malformed entry throws for the whole call.
    val faces = (0 until arr.length()).map { parseFace(arr.getJSONObject(it)) }
    val shown = faces.filter { it.shape in RENDERABLE_SHAPES }
    // The flag is true only when source is exactly "author"; a missing source gives false.
    shown to (json.optString("source") == "author")
}
