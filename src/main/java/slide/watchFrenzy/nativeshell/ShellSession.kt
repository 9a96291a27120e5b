/*
 * Keeps the signed-in ShellUser as JSON in private shared preferences, with one entry per server
 * host. The current getter parses that entry once and then returns the in-memory copy. save and
 * clear change the stored entry and the copy together and mark it loaded, so the entry is not read
 * again. Call init first: until then, current returns null without loading.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context

import java.net.URL

import org.json.JSONException
import org.json.JSONObject

import slide.watchFrenzy.DevFeatures

object ShellSession {
    private lateinit var app: Context
    @Volatile
    private var cached: ShellUser? = null
    @Volatile
    private var loaded = false

    fun init(context: Context) {
        app = context.applicationContext
    }

    private val prefs
        get() = app.getSharedPreferences("shell_session", Context.MODE_PRIVATE)

    // Sessions are stored per server host
    private val key
        get() = "session_" + URL(DevFeatures.serverURL).host

    val current: ShellUser?
        get() {
            if (!loaded && ::app.isInitialized) {
                val raw = prefs.getString(key, null)
                // A missing id or token, or malformed JSON, gives null; loaded still becomes true,
                // so the entry is not parsed again.
                cached = raw?.let { runCatching {
                    val o = JSONObject(it)
                    ShellUser(
                        o.getString("id"),
                        o.optString("username"),
                        o.optString("email"),
                        o.optString("role"),
                        o.optString("purchases"),
                        o.getString("token")
                    )
                }.getOrNull() }
                loaded = true
            }
            return cached
        }

    @Throws(JSONException::class)
    fun save(u: ShellUser) {
        prefs.edit().putString(
            key,
            JSONObject()
                .put("id", u.id)
                .put("username", u.username)
                .put("email", u.email)
                .put("role", u.role)
                .put("purchases", u.purchases)
                .put("token", u.token)
                .toString()
        ).apply()
        // apply() writes in the background, so setting the cache here lets current return the new
        // user at once.
        cached = u
        loaded = true
    }

    fun clear() {
        prefs.edit().remove(key).apply()
        cached = null
        loaded = true
    }
}
