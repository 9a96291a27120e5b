/*
 * Asks the server whether an email address is available, URL-encoding it for the query string.
 */
package slide.watchFrenzy.nativeshell

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

internal suspend fun shellApiEmailAvailable(email: String): Pair<Boolean, Boolean>? = withContext(Dispatchers.IO) {
    runCatching {
        val obj = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/user/check-email?email=${URLEncoder.encode(email, "UTF-8")}"))
        // Yields (available, adminDeleted); a missing "available" key, like any request or parse
        // failure, turns the whole result into null.
        Pair(obj.getBoolean("available"), obj.optBoolean("adminDeleted"))
    }.getOrNull()
}
