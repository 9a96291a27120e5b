package slide.watchFrenzy

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import slide.watchFrenzy.nativeshell.NativeShellActivity

/**
 * PermPromptNotifier — asks for the weather complication's location permission
 * while the main activity is in the foreground.
 */
object PermPromptNotifier {

    /** Requests the weather permission if it is missing and the app is foregrounded. */
    fun maybePromptWeather(context: Context) {
        // If weather permission is already granted, nothing to do.
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The check covers coarse location only; fine location is not needed to skip the prompt.
        if (coarse == PackageManager.PERMISSION_GRANTED) return

        // A permission dialog needs a visible activity; in the background the prompt is dropped,
        // not queued.
        val activity = foregroundedActivity()
        if (activity == null) {
            Log.d("dd", "PermPromptNotifier: weather — app not foregrounded, skipping")
            return
        }
        // The request is posted to the main looper, so this method can be called from any thread.
        Handler(Looper.getMainLooper()).post {
            activity.requestComplicationPermissionsOnce(
                true,
                false
            )
        }
    }

    // ── context helpers ───────────────────────────────────────────────────────

    private fun foregroundedActivity(): NativeShellActivity? {
        val activity = NativeShellActivity.instance() ?: return null
        // Only a RESUMED activity counts; started or paused states return null.
        return if (activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            activity
        } else {
            null
        }
    }

}
