package slide.watchFrenzy.nativeshell

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// First-run onboarding state. Remembers the picked device and plants it on the WebView cookie jar
// so the website sees the same pick.
internal object Onboarding {
    private fun prefs(context: Context) =
        context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    /** True until a device is stored or first run is marked as handled. */
    fun needed(context: Context): Boolean {
        val prefs = prefs(context)
        // Either flag counts as handled, since markDone sets only the boolean while selectDevice
        // sets both.
        return !prefs.getBoolean("selected_device", false) && prefs.getString("device", null) == null
    }

    /**
     * Remember [id] as the chosen device and plant it for the website as cookies.
     *
     * @param log true to also report the selection to the backend in the background.
     */
    fun selectDevice(context: Context, id: String, name: String, log: Boolean = true) {
        prefs(context).edit()
            .putString("device", id)
            .putBoolean("selected_device", true)
            .apply()

        // Device cookies for the website, scoped to the server URL.
        CookieManager.getInstance().apply {
            // The name is URI-encoded so spaces or semicolons cannot break the cookie string.
            listOf(
                "device_id=$id",
                "device_name=${Uri.encode(name)}",
            ).forEach { setCookie(DevFeatures.serverURL, "$it; path=/; max-age=864000000") }
            // Flush so the cookies are persisted even if the process ends soon after.
            flush()
        }

        if (log) {
            // Runs on its own thread because post blocks; failures are swallowed, so the local
            // pick stands regardless.
            Thread { runCatching { OnboardingApi.post("api/devices/select", JSONObject().put("device_id", id)) } }.start()
        }
    }

    /** Skip the picker entirely; mark first-run handled without recording a device. */
    fun markDone(context: Context) {
        prefs(context).edit().putBoolean("selected_device", true).apply()
    }
}
