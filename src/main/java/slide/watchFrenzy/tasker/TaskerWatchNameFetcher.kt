/*
 * Looks up a watch's metadata by id with an HTTP GET to the configured server and parses the JSON
 * reply into a title and token. fetch blocks its caller and turns every failure into null.
 * fetchInBackground runs it on a new thread and stores a non-empty title in TaskerRecentsStore.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

object TaskerWatchNameFetcher {
    data class Meta(val title: String, val wffToken: String)

    fun fetchInBackground(context: Context, watchId: String) {
        if (watchId.isEmpty()) return
        Thread {
            try {
                val meta = fetch(watchId) ?: return@Thread
                if (meta.title.isNotEmpty()) {
                    // The application context is used so the worker thread holds no Activity.
                    TaskerRecentsStore.updateName(context.applicationContext, watchId, meta.title)
                }
            } catch (e: Exception) {
                Log.d("dd", "TaskerWatchNameFetcher: $watchId error ${e.message}")
            }
        }.start()
    }

    fun fetch(watchId: String): Meta? {
        if (watchId.isEmpty()) return null
        return try {
            val url = URL(DevFeatures.serverURL + "/api/watch/" + watchId)
            val conn = url.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 8 s to connect, 12 s to read.
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Only status 200 is parsed; any other code is logged and yields null.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(text)
                    // Missing keys become empty strings instead of exceptions, which is why the
                    // caller checks the title for emptiness.
                    Meta(
                        title = obj.optString("title"),
                        wffToken = obj.optString("wff_token")
                    )
                } else {
                    Log.d("dd", "TaskerWatchNameFetcher: $watchId code=${conn.responseCode}")
                    null
                }
            } finally {
                // Runs on both the success and the error-status paths.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Bad URLs, network failures, timeouts and malformed JSON all end here.
            Log.d("dd", "TaskerWatchNameFetcher.fetch: $watchId error ${e.message}")
            null
        }
    }
}
