/*
 * Reads and writes this device's per-category push notification settings on the app server, keyed
 * by the token saved in the "fcm" shared preferences. load fetches every category at once and save
 * updates one category. Both run the private call helper on the IO dispatcher and turn its status
 * and parsed body into results the UI can show.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

object NotificationPrefsApi {
    /** The FCM token this device registered with the server, or null if we've never registered. */
    fun token(c: Context): String? =
        c.getSharedPreferences("fcm", Context.MODE_PRIVATE)
            .getString("fcm_token", null)
            ?.takeIf { it.isNotBlank() }

    /**
     * Sends one authorized request and returns the status with the body parsed as JSON. An empty
     * or non-JSON body becomes an empty object, so callers decide by status alone. Connection
     * errors are thrown.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val conn = (URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            ShellApi.authorize(this)
            requestMethod = method
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The method and headers are set first because they cannot change once the body
                // has been written.
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val status = conn.responseCode
        // Error responses arrive on errorStream, which may be null; that case reads as an empty
        // string.
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.let { stream -> stream.bufferedReader().use { it.readText() } } ?: ""
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        return status to json
    }

    /** Every category in PREF_ROWS as server-key → on/off; absent keys count as enabled. */
    suspend fun load(token: String?): Result<Map<String, Boolean>> = withContext(Dispatchers.IO) {
        if (token == null)
            return@withContext Result.failure(Exception("Notifications not yet set up on this device. Open the app and try again."))
        val response = try {
            Result.success(call("GET", "api/notification-prefs?fcm_token=${URLEncoder.encode(token, "UTF-8")}"))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops instead of being reported as a
            // failed load.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        response.fold(
            onSuccess = { (status, json) ->
                when (status) {
                    // For a body of {"x": false}, row key x maps to false and every other row key
                    // maps to true.
                    200 -> Result.success(PREF_ROWS.associate { (key, _, _) -> key to json.optBoolean(key, true) })
                    400 -> Result.failure(Exception("Notifications not yet set up on this device. Open the app and try again."))
                    404 -> Result.failure(Exception("This device is not registered for notifications."))
                    else -> Result.failure(Exception("HTTP $status"))
                }
            },
            onFailure = { Result.failure(Exception("Failed to load")) }
        )
    }

    /** Returns null on success, a human-readable error message otherwise. */
    suspend fun save(token: String, category: String, on: Boolean): String? = withContext(Dispatchers.IO) {
        val response = try {
            Result.success(call("PUT", "api/notification-prefs", JSONObject()
                .put("fcm_token", token)
                .put("category", category)
                .put("push_enabled", on)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        response.fold(
            onSuccess = { (status) -> if (status in 200..299) null else "HTTP $status" },
            onFailure = { "Failed to save" }
        )
    }
}
