package slide.watchFrenzy.nativeshell

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import slide.watchFrenzy.DevFeatures

/**
 * Adopts the shared WebView cookie session into ShellSession. When the cookie jar's `user_id` names
 * a user other than the current native one, the cookie is traded for a native token via
 * /api/auth/native-token and saved as the session. A blank cookie id clears the native session.
 * Returns true when the session changed (caller should reload).
 */
internal suspend fun adoptWebSession(context: Context): Boolean = withContext(Dispatchers.IO) {
    val jar = ShellApi.cookies()
    // The cookie header is split on ';' and trimmed, so "a=1; user_id=42" yields "42"; no jar or
    // no user_id gives "".
    val cookieId = jar?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("user_id=") }?.removePrefix("user_id=") ?: ""
    val native = ShellSession.current
    when {
        cookieId.isBlank() -> {
            // Reports a change only when a native session existed to clear.
            if (native != null) { ShellSession.clear(); true } else false
        }
        cookieId == native?.id -> false // already ours — nothing to import
        else -> {
            val conn = (URL("${DevFeatures.serverURL}/api/auth/native-token")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // The cookie header is read again here and sent with the POST, so the server
                // resolves the web session.
                ShellApi.cookies()?.let { setRequestProperty("Cookie", it) }
            }
            runCatching {
                // Any non-200 status, or any parse error caught below, returns false and leaves
                // the current session untouched.
                if (conn.responseCode != 200) return@runCatching false
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val u = o.getJSONObject("user")
                ShellApi.saveSession(context, ShellUser(
                    u.getString("user_id"), u.optString("username"), u.optString("email"),
                    u.optString("user_role").ifBlank { "user" }, u.optString("purchases"),
                    o.getString("token")))
                true
            }.getOrDefault(false)
        }
    }
}
