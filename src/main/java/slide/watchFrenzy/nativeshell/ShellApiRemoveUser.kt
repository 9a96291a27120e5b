/*
 * Asks the admin endpoint to remove a user, returning null on success or an error message.
 */
package slide.watchFrenzy.nativeshell

import org.json.JSONObject

internal suspend fun ShellApi.removeUser(userId: String, reason: String): String? {
    val defErr = "Failed to remove user"
    return runCatching {
        val (code, parsed) = ShellApi.postJson(
            "api/admin/remove-user",
            JSONObject().put("userId", userId).put("reason", reason)
        )
        // Non-2xx uses the server's error text or the default; any exception also yields the
        // default.
        if (code !in 200..299) parsed.optString("error").ifBlank { defErr } else null
    }.getOrDefault(defErr)
}
