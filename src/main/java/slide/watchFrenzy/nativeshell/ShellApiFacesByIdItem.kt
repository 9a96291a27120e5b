/*
 * Fetches and parses one face by id for the concurrent batch, returning null on any failure.
 */
package slide.watchFrenzy.nativeshell

import android.net.Uri
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

internal suspend fun shellApiFacesByIdItem(id: String): Face? =
    runCatching {
        val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/${Uri.encode(id)}"))
        ShellApi.parseFace(o)
    }.getOrNull()
