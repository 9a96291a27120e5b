package slide.watchFrenzy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/**
 * The sheet that asks for the watch app before a face can reach the watch. [source] says who
 * asked ("onboarding" after a device pick, "sending" before an install). Unforced, it shows once:
 * later asks go straight on to [onDone]. [force] shows it every time; it is used when the watch
 * app is there but its face isn't the active one. Every way out of the sheet goes on to [onDone].
 */
object InstallWatchSheet {
    private const val PREFS = "install_watch_sheet"

    fun show(activity: FragmentActivity, source: String, force: Boolean = false, onDone: () -> Unit) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!force && prefs.getBoolean("seen_$source", false)) {
            onDone()
            return
        }
        // Marked seen before the sheet shows, so a sheet that is closed without a choice still
        // counts as shown for this source.
        prefs.edit().putBoolean("seen_$source", true).apply()
        val (title, message) = if (force) {
            "Set the watch face" to "The watch app is installed, but its face isn't the active one. " +
                "Long-press your watch face and pick it, then the face you send shows up at once."
        } else {
            "Install the watch app" to "Faces go to your watch through the watch app. " +
                "Install it from Google Play on your watch, then keep it open while the face is sent."
        }
        // A button press also dismisses the dialog and fires the dismiss listener, so this flag
        // keeps onDone to one call.
        var done = false
        val finish = { if (!done) { done = true; onDone() } }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(if (source == "sending") "Send now" else "Done") { _, _ -> finish() }
            .apply {
                // Only the unforced sheet offers the store, because the forced one is shown when
                // the watch app is already installed.
                if (!force) setNeutralButton("Open Google Play") { _, _ ->
                    openStore(activity)
                    finish()
                }
            }
            .setOnDismissListener { finish() }
            .show()
    }

    private fun openStore(activity: FragmentActivity) {
        val id = activity.packageName
        try {
            // The store app's link is tried first, then the web page. If both fail, nothing opens
            // and the sheet still finishes.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (_: Exception) {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))) }
        }
    }
}
