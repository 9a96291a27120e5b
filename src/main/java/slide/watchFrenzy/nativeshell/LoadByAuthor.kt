package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import slide.watchFrenzy.DevFeatures

/**
 * Author page — GET /api/user/{id}?device=wear. Resolves the author's display name (`user.name`,
 * empty when missing) plus their renderable faces from `watches`. Fails as an exception.
 */
internal suspend fun ShellApi.byAuthor(userId: String): Pair<String, List<Face>> = withContext(Dispatchers.IO) {
    val root = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/user/$userId?device=wear"))
    // "watches" is required and throws when absent, while "user" is optional.
    val rows = root.getJSONArray("watches")
    val name = root.optJSONObject("user")?.optString("name") ?: ""
    name to (0 until rows.length()).map { ShellApi.parseFace(rows.getJSONObject(it)) }
        .filter { it.shape in RENDERABLE_SHAPES }
}
