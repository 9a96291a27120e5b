/*
 * Sends account requests to the server and clears the local sign-in. post writes a JSON body on a
 * connection set up by ShellApi.authorize, then returns the status with the parsed reply.
 * changePassword and delete call post on the IO dispatcher and turn failures into a message or
 * false. signOut clears ShellSession, expires the session cookies and bumps the activity's
 * sessionVersion.
 */
package slide.watchFrenzy.nativeshell

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

object AccountApi {

    /** POSTs JSON to [path] on the authorized connection; returns the HTTP status and decoded body JSON. */
    fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val conn = (URL(DevFeatures.serverURL + "/" + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            ShellApi.authorize(this)
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Error statuses read errorStream, which can be null, so the body becomes an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.use { it.bufferedReader().readText() } ?: ""
        // An empty or non-JSON reply gives an empty JSONObject, so callers never get a parse
        // exception.
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        return code to json
    }

    suspend fun changePassword(userId: String, current: String, new: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val (code, json) = post("api/account/change-password", JSONObject()
                    .put("userId", userId)
                    .put("currentPassword", current)
                    .put("newPassword", new))
                // A 2xx status returns null, meaning success. For example, a 400 with
                // {"error":"Wrong password"} returns that text. A missing or blank error field
                // returns the generic message.
                if (code in 200..299) null else json.optString("error").ifBlank { null } ?: "Failed to change password"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a failed
                // request.
                throw e
            } catch (e: Exception) {
                "Failed to change password"
            }
        }

    suspend fun delete(userId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val (code, _) = post("api/account/delete", JSONObject().put("userId", userId))
            code in 200..299
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** [delete] as the account screen reads it: null on success, else the message it shows. */
    suspend fun deleteAccount(userId: String): String? = if (delete(userId)) null else "Failed to delete account"

    /** Logs the local cookie session out. */
    fun signOut(activity: NativeShellActivity?) {
        ShellSession.clear()
        val cookies = CookieManager.getInstance()
        // Each cookie is overwritten with an empty value and Max-Age=0, so the cookie manager
        // drops it.
        listOf("user_id", "username", "user_role", "user_email", "purchases", "wm_session").forEach { name ->
            cookies.setCookie(DevFeatures.serverURL, "$name=; Max-Age=0; Path=/")
        }
        cookies.flush()
        // If activity is null, nothing is assigned. Otherwise the count goes up by one, for
        // example from 3 to 4.
        activity?.sessionVersion = (activity?.sessionVersion ?: 0) + 1
    }
}
