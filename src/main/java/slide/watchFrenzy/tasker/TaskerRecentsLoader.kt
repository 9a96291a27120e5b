/*
 * Copies the server's recent watch list into the local recents store, authenticated with the
 * cookie saved under webview_cookie in the watchmaker preferences. A non-200 status, a network
 * error or an unparsable body is logged and swallowed, so the method returns normally on these
 * failures. The store keeps whatever was recorded before the failure.
 */
package slide.watchFrenzy.tasker

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import slide.watchFrenzy.DevFeatures

/**
 * Backfills TaskerRecentsStore with entries pulled from /api/recents.
 *
 * Only runs when a cached WebView session cookie exists; otherwise the
 * backfill is skipped.
 */
object TaskerRecentsLoader {

    fun backfillIfPossible(context: Context) {
        val cookie = context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
            .getString("webview_cookie", null)
            ?.takeIf { it.isNotBlank() }
        if (cookie == null) {
            Log.d("dd", "TaskerRecentsLoader: no cached webview_cookie; skipping backfill")
            return
        }
        try {
            val url = URL("${DevFeatures.serverURL}/api/recents?device=wear&limit=50")
            // Timeouts are 8 seconds to connect and 12 to read.
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 12000
                requestMethod = "GET"
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Accept", "application/json")
            }
            try {
                // An early return here still passes through finally, so the connection is
                // disconnected.
                if (conn.responseCode != 200) {
                    Log.d("dd", "TaskerRecentsLoader: /api/recents ${conn.responseCode}")
                    return
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val arr = JSONArray(body)
                // Record from the last entry to the first, so the first entry is recorded last.
                for (i in arr.length() - 1 downTo 0) {
                    val entry = arr.getJSONObject(i)
                    // item_id wins over id; optString gives an empty string for missing keys, so
                    // entries with neither are skipped.
                    val id = entry.optString("item_id").ifEmpty { entry.optString("id") }
                    val title = entry.optString("title")
                    if (id.isNotEmpty()) {
                        TaskerRecentsStore.record(context.applicationContext, id, title)
                    }
                }
                // The logged count is the array length, including skipped entries.
                Log.d("dd", "TaskerRecentsLoader: backfilled ${arr.length()} entries")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.d("dd", "TaskerRecentsLoader: backfill error ${e.message}")
        }
    }
}
