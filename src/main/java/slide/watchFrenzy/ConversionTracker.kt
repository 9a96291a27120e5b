/*
 * Remembers the most recently watched item ID with a timestamp in private shared preferences and,
 * after a purchase, posts it to the server's conversion endpoint. setPendingWatch has to run
 * before onPurchaseSuccess, and a newer watch overwrites the older one. The stored pair is cleared
 * on expiry or just before sending, so each pending watch is reported at most once, from a
 * background thread whose result is only logged.
 */
package slide.watchFrenzy

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reports watch → purchase conversions to the server.
 */
object ConversionTracker {
    private const val TAG = "ConversionTracker"
    private const val PREFS_NAME = "conversion_tracker"
    private const val KEY_PENDING_WATCH = "pending_watch_id"
    private const val KEY_PENDING_WATCH_TIME = "pending_watch_time"
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val TTL_MS = 15 * 60 * 1000L // 15 min

    /**
     * Stores the watchId so the conversion can be reported after purchase.
     */
    fun setPendingWatch(context: Context, watchId: String) {
        if (watchId.isEmpty()) return
        // The ID and time go into one edit so they are stored together.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_WATCH, watchId)
            .putLong(KEY_PENDING_WATCH_TIME, System.currentTimeMillis())
            .apply()
        Log.d(TAG, "Pending watch set: $watchId")
    }

    /**
     * Call after successful purchase. Reports conversion to server if there's a pending watch.
     */
    fun onPurchaseSuccess(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val watchId = prefs.getString(KEY_PENDING_WATCH, null)
        // A missing time reads as 0, so an ID stored without a time counts as expired.
        val time = prefs.getLong(KEY_PENDING_WATCH_TIME, 0L)

        if (watchId.isNullOrEmpty()) {
            Log.d(TAG, "No pending watch — skipping conversion report")
            return
        }

        val now = System.currentTimeMillis()
        // Example: set at 1,000,000 and purchase at 1,950,000 gives 950,000 > 900,000, so it is
        // dropped; a gap of exactly 900,000 is still reported.
        if (now - time > TTL_MS) {
            Log.d(TAG, "Pending watch expired — skipping conversion report")
            prefs.edit().remove(KEY_PENDING_WATCH).remove(KEY_PENDING_WATCH_TIME).apply()
            return
        }

        // Grab FCM user ID (null if not yet registered)
        val fcmPrefs = context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
        // When this ID is absent or empty, the request omits the userId field.
        val fcmUserId = fcmPrefs.getString("fcm_user_id", null)

        // Clear before sending to avoid a double report
        prefs.edit().remove(KEY_PENDING_WATCH).remove(KEY_PENDING_WATCH_TIME).apply()

        // Android disallows network calls on the main thread, so the request runs on a new thread.
        Thread {
            try {
                val url = URL("${DevFeatures.serverURL}/api/conversion")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                val json = buildString {
                    // JSONObject.quote escapes and wraps each value, giving a body such as
                    // {"itemId":"w1","userId":"u9"}.
                    append("{\"itemId\":${JSONObject.quote(watchId)}")
                    if (!fcmUserId.isNullOrEmpty()) append(",\"userId\":${JSONObject.quote(fcmUserId)}")
                    append("}")
                }
                conn.outputStream.use { it.write(json.toByteArray()) }

                // Reading responseCode sends the request and waits for the status; only 200 is
                // logged as success.
                val status = conn.responseCode
                conn.disconnect()

                if (status == 200) {
                    Log.d(TAG, "Conversion reported: watch=$watchId user=${fcmUserId ?: "anonymous"}")
                } else {
                    Log.e(TAG, "Conversion report failed with status: $status")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Conversion report failed: ${e.message}")
            }
        }.start()
    }
}
