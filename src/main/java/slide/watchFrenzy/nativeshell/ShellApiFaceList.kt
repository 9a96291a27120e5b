package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import slide.watchFrenzy.DevFeatures

/** Fetch the face array at [path] and parse it into faces, dropping non-renderable shapes. */
internal suspend fun ShellApi.faceList(path: String): List<Face> = withContext(Dispatchers.IO) {
    // The path is joined after a slash, so it should not start with one. Unlike the by-id lookups,
    // failures throw.
    val arr = JSONArray(ShellApi.get("${DevFeatures.serverURL}/$path"))
    (0 until arr.length()).map { ShellApi.parseFace(arr.getJSONObject(it)) }
        .filter { it.shape in RENDERABLE_SHAPES }
}
