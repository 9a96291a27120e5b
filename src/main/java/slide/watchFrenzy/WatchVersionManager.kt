package slide.watchFrenzy

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.wearable.Wearable

/**
 * Detects which watchface app the watch has installed.
 *
 * 1. App launch: restore from SharedPreferences
 * 2. On request: query watch live (3s timeout)
 * 3. A version reply ending in `:active` sets [isWatchFaceActive]; without it the flag is false.
 *
 * Persists the app type and version.
 */
object WatchVersionManager {

    private const val TAG = "WatchVersion"
    private const val TIMEOUT_MS = 3000L

    private const val PREF_WATCH_APP = "watch_app"
    private const val PREF_WATCH_VERSION_NAME = "watch_version_name"
    private const val PREF_WATCH_VERSION_CODE = "watch_version_code"
    private const val PREF_WATCH_FACE_ACTIVE = "watch_face_active"

    enum class WatchApp { UNKNOWN, NONE, LEGACY, WFF }

    /** Minimum WFF version that supports the `:active` flag in the version reply. */
    private const val MIN_ACTIVE_CHECK_VERSION = "10.0.0"

    // Persisted state — loaded once, restored from prefs
    var watchApp: WatchApp = WatchApp.UNKNOWN
        private set
    var versionName: String = ""
        private set
    var versionCode: Int = 0
        private set
    /** True when the last version reply carried the `:active` flag. */
    var isWatchFaceActive: Boolean = false
        private set

    /** True when the installed WFF supports the active-status check (WFF 10.0.0+). */
    val supportsActiveCheck: Boolean
        get() = watchApp == WatchApp.WFF && compareVersions(versionName, MIN_ACTIVE_CHECK_VERSION) >= 0

    /** Compares dotted version strings. Returns negative if a<b, 0 if equal, positive if a>b. */
    private fun compareVersions(a: String, b: String): Int {
        // Non-numeric segments count as 0 and missing trailing segments pad with 0, so "10.0"
        // equals "10.0.0" and "10.0-beta" compares as "10.0.0".
        val aParts = a.split(".").map { it.toIntOrNull() ?: 0 }
        val bParts = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(aParts.size, bParts.size)) {
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    private var listener: ((WatchApp) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var prefs: android.content.SharedPreferences? = null
    private var pendingTimeout: Runnable? = null

    /**
     * First access also loads the persisted app type, version name and code into the public
     * fields; an unreadable stored enum name falls back to UNKNOWN.
     */
    private fun prefs(context: Context): android.content.SharedPreferences {
        if (prefs == null) {
            prefs = context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
            // Restore persisted state if this is first access
            val saved = prefs!!.getString(PREF_WATCH_APP, null)
            // Nothing is restored when no app type was ever saved, so the fields keep their
            // defaults (UNKNOWN, "", 0).
            if (saved != null) {
                watchApp = try { WatchApp.valueOf(saved) } catch (_: Exception) { WatchApp.UNKNOWN }
                versionName = prefs!!.getString(PREF_WATCH_VERSION_NAME, "") ?: ""
                versionCode = prefs!!.getInt(PREF_WATCH_VERSION_CODE, 0)
                Log.d(TAG, "Restored from prefs: $watchApp, $versionName ($versionCode)")
            }
        }
        return prefs!!
    }

    /** Call once at app startup to restore state. */
    fun restoreFromPrefs(context: Context) { prefs(context) }

    /**
     * Queries the connected watch for its version. Sends a message,
     * waits for "version:X.Y,Z:wff" or "version:X.Y,Z" reply, or times out.
     */
    fun check(context: Context, onResult: ((WatchApp) -> Unit)? = null) {
        prefs(context)
        // Only the latest caller's callback is kept; an earlier pending callback is replaced and
        // never invoked.
        listener = onResult
        Log.d(TAG, "Requesting watch version... (current: $watchApp)")

        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { nodes ->
                val node = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull()
                if (node == null) {
                    Log.d(TAG, "No connected nodes")
                    reportResult(context, WatchApp.NONE)
                    return@addOnSuccessListener
                }

                val timeout = Runnable {
                    Log.d(TAG, "Timeout — no response from watch")
                    reportResult(context, WatchApp.NONE)
                }
                // Stored so a version reply or a send failure can cancel it; a newer check
                // overwrites the reference and the older timeout still fires.
                pendingTimeout = timeout
                handler.postDelayed(timeout, TIMEOUT_MS)

                Wearable.getMessageClient(context)
                    .sendMessage(node.id, "request_watch>version", null)
                    .addOnSuccessListener {
                        Log.d(TAG, "Version request sent to ${node.displayName}")
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "Failed to send version request", e)
                        cancelTimeout()
                        reportResult(context, WatchApp.NONE)
                    }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to get nodes", e)
                reportResult(context, WatchApp.NONE)
            }
    }

    /** Called from WearListenerService when version response arrives. */
    fun onVersionResponse(context: Context, response: String) {
        // A reply arriving after the timeout still updates state and persists, but the listener
        // was already cleared by the timeout report.
        cancelTimeout()
        prefs(context) // ensure prefs initialized
        // Example: "version:10.2.1,57:wff:active" gives active=true, WFF, name "10.2.1", code 57.
        // Suffixes are stripped in this order, so ":active" must come after ":wff".
        val raw = response.removePrefix("version:")
        val active = raw.endsWith(":active")
        // Strip :active, then :wff, then parse name,code
        val withoutActive = if (active) raw.removeSuffix(":active") else raw
        val isWff = withoutActive.endsWith(":wff")
        val stripped = if (isWff) withoutActive.removeSuffix(":wff") else withoutActive
        val parts = stripped.split(",")
        versionName = parts.getOrNull(0) ?: ""
        // A missing or non-numeric code becomes 0.
        versionCode = parts.getOrNull(1)?.toIntOrNull() ?: 0
        isWatchFaceActive = active
        val app = if (isWff) WatchApp.WFF else WatchApp.LEGACY
        Log.d(TAG, "Watch app: $app, version: $versionName ($versionCode), active=$active")
        // Saved here and again in reportResult; both write the same values.
        save(context, app)
        reportResult(context, app)
    }

    private fun reportResult(context: Context, liveResult: WatchApp) {
        // Persist if we got a real app type
        if (liveResult == WatchApp.LEGACY || liveResult == WatchApp.WFF) {
            save(context, liveResult)
        }
        // Don't overwrite a good known state with NONE
        watchApp = if (liveResult == WatchApp.NONE && watchApp != WatchApp.UNKNOWN)
            watchApp else liveResult
        // Posted to the main looper and cleared after one call, so each check delivers at most one
        // result.
        handler.post { listener?.invoke(liveResult); listener = null }
    }

    /**
     * Writes the current versionName and versionCode, so these must be set before calling; apply()
     * persists asynchronously.
     */
    private fun save(context: Context, app: WatchApp) {
        watchApp = app
        prefs(context).edit()
            .putString(PREF_WATCH_APP, app.name)
            .putString(PREF_WATCH_VERSION_NAME, versionName)
            .putInt(PREF_WATCH_VERSION_CODE, versionCode)
            .apply()
    }

    private fun cancelTimeout() {
        pendingTimeout?.let { handler.removeCallbacks(it) }
        pendingTimeout = null
    }
}
