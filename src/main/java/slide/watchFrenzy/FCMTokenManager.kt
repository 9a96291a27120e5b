package slide.watchFrenzy

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Holds the FCM token (and cached userId) in SharedPreferences. Registers with the
 * server whenever a token is present and notifications are enabled; the userId is
 * sent along when known.
 *
 * - setToken() / setUserId(): persist and call registerAndSubscribeIfPermitted().
 * - registerIfNeeded(): POST /api/register-device with the token, plus userId if present.
 */
class FCMTokenManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("fcm", Context.MODE_PRIVATE)

    private var storedToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    private var storedUserId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) { prefs.edit().putString(KEY_USER_ID, value).apply() }

    fun setToken(token: String) {
        storedToken = token
        registerAndSubscribeIfPermitted()
    }

    fun setUserId(userId: String) {
        storedUserId = userId
        registerAndSubscribeIfPermitted()
    }
    
    /// Called when notification permission is granted to subscribe to topics
    fun onPermissionGranted() {
        registerAndSubscribeIfPermitted()
    }
    
    /// Register token and subscribe to topics, but only if permission granted and token available
    private fun registerAndSubscribeIfPermitted() {
        // Only proceed if permission granted
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return
        }
        
        // Only proceed if we have a token
        if (storedToken == null) {
            return
        }
        
        registerIfNeeded()
        // Runs before the network registration thread finishes; the cookie and topic subscriptions
        // do not wait for or depend on the server's answer.
        writeTokenCookie(storedToken!!)
        subscribeToDefaultTopics()
    }

    /// Subscribe to default FCM topics for notification filtering
    private fun subscribeToDefaultTopics() {
        Log.d(TAG, "subscribeToDefaultTopics: $DEFAULT_TOPICS")
        val fcm = FirebaseMessaging.getInstance()
        DEFAULT_TOPICS.forEach { topic ->
            fcm.subscribeToTopic(topic).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "subscribe $topic failed: ${task.exception?.message}")
                }
            }
        }
        // Apply the tier topic for the stored entitlement and refresh the
        // local-hour send topic.
        syncTier(prefs.getBoolean(KEY_HAS_VIP, false))
        syncSendAtHour()
    }

    /// Subscribes to the send_at_HH topic for the UTC hour at which the device's
    /// local time is 19:00, replacing the previously stored hour topic. The
    /// offset is rounded to whole hours and `((19 - offset) % 24 + 24) % 24`
    /// normalises the result to 0-23.
    fun syncSendAtHour() {
        val tz = java.util.TimeZone.getDefault()
        // Math.rint rounds half to even, so a +5:30 offset becomes 6 but a +4:30 offset becomes 4.
        val offsetHours = Math.rint(tz.getOffset(System.currentTimeMillis()) / 3600000.0).toInt()
        // Example: UTC+5:30 rounds to 6, so (19 - 6) = 13 gives send_at_13; UTC-8 gives (19 + 8) %
        // 24 = 3. The double modulo keeps negative results in 0-23.
        val targetHour = ((TARGET_HOUR - offsetHours) % 24 + 24) % 24
        val newTopic = String.format("send_at_%02d", targetHour)

        // -1 means no hour has been stored yet; any value outside 0-23 is treated as no previous
        // topic.
        val prevHourStored = prefs.getInt(KEY_SEND_AT_HOUR, -1)
        val prevTopic = if (prevHourStored in 0..23) String.format("send_at_%02d", prevHourStored) else null
        Log.d(TAG, "syncSendAtHour: tz=${tz.id} offset=${offsetHours}h → $newTopic (prev=${if (prevHourStored >= 0) prevHourStored.toString() else "none"})")

        val fcm = FirebaseMessaging.getInstance()
        // When the hour has not changed, the stored topic is kept and only re-subscribed, so no
        // unsubscribe races the subscribe for the same topic.
        if (prevTopic != null && prevHourStored != targetHour) {
            // Drop the stale hour topic; failures are only logged.
            fcm.unsubscribeFromTopic(prevTopic).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "unsubscribe $prevTopic failed: ${task.exception?.message}")
                }
            }
        }
        fcm.subscribeToTopic(newTopic).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "subscribe $newTopic failed: ${task.exception?.message}")
            }
        }
        // Stored right away, before either topic call completes, so a failed subscribe is not
        // retried until the hour changes or this runs again.
        prefs.edit().putInt(KEY_SEND_AT_HOUR, targetHour).apply()
    }

    /// Entitlement-tier topic routing. Persists the VIP flag and swaps
    /// `tier_free` ↔ `tier_premium` accordingly.
    fun syncTier(hasVip: Boolean) {
        // Persisted first so later calls from subscribeToDefaultTopics reapply the same tier.
        prefs.edit().putBoolean(KEY_HAS_VIP, hasVip).apply()
        val target = if (hasVip) "tier_premium" else "tier_free"
        val other = if (hasVip) "tier_free" else "tier_premium"
        val fcm = FirebaseMessaging.getInstance()
        // Subscribe and unsubscribe run concurrently; each failure is only logged and neither is
        // retried.
        fcm.subscribeToTopic(target).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "subscribe $target failed: ${task.exception?.message}")
            }
        }
        fcm.unsubscribeFromTopic(other).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "unsubscribe $other failed: ${task.exception?.message}")
            }
        }
    }

    /// Write fcm_token cookie via CookieManager for server-side reading
    private fun writeTokenCookie(token: String) {
        try {
            val baseURL = DevFeatures.serverURL
            // Secure is added only for https base URLs, so the cookie is also stored for plain
            // http servers.
            val isProduction = baseURL.startsWith("https://")
            
            // Build cookie string expiring in 1 year
            val maxAge = 365 * 24 * 60 * 60 // 365 days in seconds
            val expiresDate = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("GMT")
            }.format(java.util.Date(System.currentTimeMillis() + maxAge * 1000L))
            
            val cookieString = buildString {
                append("fcm_token=$token; ")
                append("Path=/; ")
                append("Expires=$expiresDate")
                if (isProduction) append("; Secure")
            }
            
            CookieManager.getInstance().apply {
                setCookie(baseURL, cookieString)
                flush() // Ensure cookie is written immediately
            }
            
            Log.d(TAG, "fcm_token cookie set for $baseURL")
        } catch (e: Exception) {
            Log.w(TAG, "writeTokenCookie failed: ${e.message}")
        }
    }

    private fun registerIfNeeded() {
        // The token is read once on the calling thread, so the request uses the values current at
        // call time even if prefs change meanwhile.
        val token = storedToken ?: return
        val userId = storedUserId
        // An empty userId is treated like a missing one and left out of the body.
        val hasUserId = !userId.isNullOrEmpty()
        Thread {
            try {
                val url = URL("${DevFeatures.serverURL}/api/register-device")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // userId is optional: send it when we have it, omit it otherwise.
                val body = JSONObject().apply {
                    put("fcmToken", token)
                    put("platform", "android")
                    if (hasUserId) put("userId", userId)
                }.toString()
                conn.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }
                val responseCode = conn.responseCode
                // The body is read only on 200; other codes leave it empty and are logged as
                // failures.
                val responseBody = if (responseCode == 200) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else ""
                conn.disconnect()
                when {
                    responseCode != 200 -> Log.e(TAG, "Registration failed with status: $responseCode")
                    // Plain substring match on the raw JSON, so it only recognises the exact form
                    // without spaces.
                    responseBody.contains("\"anonFallback\":true") -> Log.d(TAG, "Registered token (server anon fallback — no userId yet)")
                    else -> Log.d(TAG, "Registered token for user $userId")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Registration failed: ${e.message}")
            }
        }.start()
    }

    companion object {
        private const val TAG = "FCMTokenManager"
        private const val KEY_TOKEN = "fcm_token"
        private const val KEY_USER_ID = "fcm_user_id"
        private const val KEY_HAS_VIP = "has_vip"
        private const val KEY_SEND_AT_HOUR = "send_at_hour"
        
        /// Default FCM topics for notification category/platform filtering
        private val DEFAULT_TOPICS = listOf(
            "cat_social",
            "cat_milestones", 
            "cat_community",
            "cat_battles",
            "cat_leaderboard",
            "plat_android"
        )

        // Local hour at which hour-targeted sends should arrive.
        private const val TARGET_HOUR: Int = 19

        /// Create a manager for [context] (e.g. Application), initialize Firebase,
        /// get the FCM token, and return the manager so caller can setUserId() after sign-in.
        fun start(context: Context): FCMTokenManager {
            val manager = FCMTokenManager(context)
            FirebaseApp.initializeApp(context)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Each successful fetch stores the token and triggers registration when
                    // notifications are enabled.
                    manager.setToken(task.result as String)
                } else {
                    Log.e("FCM", "Token fetch failed", task.exception)
                }
            }
            // Returned before the token arrives; setUserId may run first, in which case
            // registration waits for the token.
            return manager
        }
    }
}
