/*
 * Requests coarse location and calendar permissions for a watch face and publishes the matching
 * phone data once access exists. request sorts each needed permission into an in-app ask, an ask
 * preceded by a rationale, or a Settings prompt, using "permanently denied" flags stored in the
 * "watchmaker" shared preferences. The launcher callback writes those flags and then republishes
 * data through PhoneDataPublisher. The object must be constructed while the activity is being
 * created, because registerForActivityResult has to run before the activity starts.
 */
package slide.watchFrenzy

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ComplicationPermissions(private val activity: AppCompatActivity) {

    /**
     * The callback receives a map from each requested permission to whether it was granted.
     */
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            Log.d("ComplicationPerms", "results: $results")

            val prefs = activity.getSharedPreferences("watchmaker", Activity.MODE_PRIVATE)
            val edit = prefs.edit()

            // A denial where shouldShowRequestPermissionRationale is false means the system will
            // not show its prompt again, so the flag sends the next request to Settings instead;
            // other permissions are ignored.
            for ((perm, granted) in results) {
                if (!granted) {
                    val canShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)
                    if (!canShow) {
                        when (perm) {
                            Manifest.permission.ACCESS_COARSE_LOCATION ->
                                edit.putBoolean("location_permanently_denied", true)

                            Manifest.permission.READ_CALENDAR ->
                                edit.putBoolean("calendar_permanently_denied", true)
                        }
                    }
                }
            }
            edit.apply()

            // A grant clears a flag left by an earlier denial, so the next request for that
            // permission asks in-app again.
            if (results[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
                prefs.edit().putBoolean("location_permanently_denied", false).apply()
            }
            if (results[Manifest.permission.READ_CALENDAR] == true) {
                prefs.edit().putBoolean("calendar_permanently_denied", false).apply()
            }

            // Trigger refresh after user responds so freshly granted data flows immediately
            activity.lifecycleScope.launch {
                // Weather is published only after location was just granted and the weather signal
                // is fresh.
                if (results[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
                    PhoneDataPublisher.publishLocationIfAvailable(activity)
                    if (WeatherSignal.isFresh(activity)) {
                        PhoneDataPublisher.publishWeatherIfAvailable(activity)
                    }
                }
                if (results[Manifest.permission.READ_CALENDAR] == true) {
                    PhoneDataPublisher.publishCalendarNextIfAvailable(activity)
                }
            }
        }

    /**
     * Example: location already granted and the calendar flag set leaves toRequest empty and
     * permanentlyDenied holding READ_CALENDAR, so only the Settings dialog shows and nothing is
     * launched.
     */
    fun request(needLocation: Boolean, needCalendar: Boolean) {
        val prefs = activity.getSharedPreferences("watchmaker", Activity.MODE_PRIVATE)
        val toRequest = ArrayList<String>()
        val permanentlyDenied = ArrayList<String>()

        // Puts one permission into toRequest or permanentlyDenied, or neither if already granted;
        // the stored flag alone decides, so a flagged permission is not asked in-app here.
        fun shouldAsk(perm: String, flagKey: String) {
            if (ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED) return
            val wasDenied = prefs.getBoolean(flagKey, false)
            if (wasDenied) {
                permanentlyDenied.add(perm)   // ⛔ send to Settings
            } else {
                toRequest.add(perm)           // ✅ ask in-app (rationale/first ask)
            }
        }

        if (needLocation) shouldAsk(Manifest.permission.ACCESS_COARSE_LOCATION, "location_permanently_denied")
        if (needCalendar) shouldAsk(Manifest.permission.READ_CALENDAR, "calendar_permanently_denied")

        // Trigger weather/calendar publish for already-granted permissions.
        activity.lifecycleScope.launch {
            // Runs for every needed permission whatever its grant state, so data for access
            // already granted is published without waiting on any dialog.
            if (needLocation) {
                PhoneDataPublisher.publishLocationIfAvailable(activity)
                if (WeatherSignal.isFresh(activity)) {
                    PhoneDataPublisher.publishWeatherIfAvailable(activity)
                }
            }
            if (needCalendar) {
                PhoneDataPublisher.publishCalendarNextIfAvailable(activity)
            }
        }

        if (permanentlyDenied.isNotEmpty()) {
            showOpenSettingsDialog(permanentlyDenied)
        }

        if (toRequest.isEmpty()) return

        // If any will show rationale, give it; otherwise go straight to dialog.
        val needsRationale = toRequest.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        // One permission needing a rationale routes the whole list through the rationale dialog,
        // whose Allow launches the same request and whose Not now requests nothing.
        if (needsRationale) {
            showRationaleDialog(toRequest)
        } else {
            launcher.launch(toRequest.toTypedArray())
        }
    }

    private fun showRationaleDialog(perms: List<String>) {
        AlertDialog.Builder(activity)
            .setTitle("Permission needed for this watch face")
            .setMessage(buildPermissionRationale(perms))
            .setPositiveButton("Allow") { _, _ -> launcher.launch(perms.toTypedArray()) }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun showOpenSettingsDialog(perms: List<String>) {
        val msg = buildPermissionRationale(perms) +
                "\n\nThis permission is blocked in your phone settings. Open Settings to enable it?"
        AlertDialog.Builder(activity)
            .setTitle("Permission blocked")
            .setMessage(msg)
            .setPositiveButton("Open Settings") { _, _ ->
                try {
                    // Opens this app's details page in system settings, where blocked permissions
                    // can be enabled; if that screen is missing the failure is only logged.
                    val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    activity.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Log.e("Permissions", "Settings details screen unavailable", e)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Joins one sentence per handled permission with a blank line; other permissions add nothing,
     * and an empty list gives an empty string.
     */
    private fun buildPermissionRationale(perms: List<String>): String {
        val rationale = mutableListOf<String>()
        if (perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            rationale.add("Location is needed to show sunrise and sunset times.")
        }
        if (perms.contains(Manifest.permission.READ_CALENDAR)) {
            rationale.add("Calendar access is needed to show your next event.")
        }
        return rationale.joinToString("\n\n")
    }
}
