package slide.watchFrenzy.nativeshell

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Fetch one published face by its platform id — `GET /api/watch/[id]`.
 * Null when the request or parsing fails.
 */
internal suspend fun ShellApi.faceById(id: String): Face? = withContext(Dispatchers.IO) {
    // Any exception, parse or network, becomes null, so callers cannot tell a missing face from an
    // outage.
    runCatching {
        // The id is percent-encoded so slashes or spaces cannot change the path.
        val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/${Uri.encode(id)}"))
        ShellApi.parseFace(o)
    }.getOrNull()
}
