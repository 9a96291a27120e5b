/*
 * Collects a one-off JSON snapshot of device state and returns it as a string: battery level and
 * charging state, up to three upcoming calendar events, and a location. buildJson calls each
 * private builder in turn. Each builder returns null when a permission, data or system service is
 * missing, and org.json's put with a null value removes the key, so those sections are left out
 * rather than written as null. Location prefers a value cached in the "watchmaker" preferences
 * over asking LocationManager.
 */
package slide.watchFrenzy

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.provider.CalendarContract
import android.text.format.DateFormat
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a JSON snapshot of native Android context (battery, calendar, location).
 */
object NativeContextBuilder {

    fun buildJson(context: Context): String {
        val root = JSONObject()
        root.put("platform", "android")
        // Epoch milliseconds at the moment the snapshot is built.
        root.put("generatedAt", System.currentTimeMillis())
        // Follows the user's 12/24-hour clock setting.
        root.put("hour24", DateFormat.is24HourFormat(context))
        root.put("battery", buildBattery(context))
        root.put("calendar", buildCalendar(context))
        root.put("location", buildLocation(context))
        return root.toString()
    }

    private fun buildBattery(context: Context): JSONObject? {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        // Converts the level to a percentage, e.g. level 45 on scale 50 gives 90, then clamps it
        // to 0–100.
        val pct = (level * 100f / scale).toInt().coerceIn(0, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery is reported as charging as well.
        val isCharging =
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return JSONObject().apply {
            put("level", pct)
            put("charging", isCharging)
        }
    }

    private fun buildCalendar(context: Context): JSONObject? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val events = JSONArray()

        val windowStartMs = System.currentTimeMillis()
        val windowEndMs = windowStartMs + TimeUnit.DAYS.toMillis(7)

        // The Instances URI takes the window's begin and end as path segments, and recurring
        // events come back as separate occurrences inside that range.
        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon().apply {
            ContentUris.appendId(this, windowStartMs)
            ContentUris.appendId(this, windowEndMs)
        }

        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
        )

        try {
            // The selection leaves out occurrences that started before now, even if they are still
            // running. Appending LIMIT 3 to the sort order keeps only the three earliest.
            context.contentResolver.query(
                builder.build(),
                projection,
                "${CalendarContract.Instances.BEGIN} >= ?",
                arrayOf(windowStartMs.toString()),
                "${CalendarContract.Instances.BEGIN} ASC LIMIT 3",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    events.put(JSONObject().apply {
                        // A null title or location becomes an empty string, so every event carries
                        // all four keys.
                        put("title", cursor.getString(0) ?: "")
                        put("startMs", cursor.getLong(1))
                        put("endMs", cursor.getLong(2))
                        put("location", cursor.getString(3) ?: "")
                    })
                }
            }
        } catch (_: SecurityException) {
            // Permission can be revoked between the check and the query; that case is handled the
            // same as having no permission.
            return null
        }

        // With permission but no upcoming events, this returns an object holding an empty events
        // array, not null.
        return JSONObject().apply { put("events", events) }
    }

    private fun buildLocation(context: Context): JSONObject? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val sp = context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
        val lastLocTs = sp.getLong("last_loc_ts", 0L)
        // A positive timestamp means a location was stored earlier, and it is used whatever its
        // age. Coordinates are stored as floats, so they keep only about seven significant digits.
        if (lastLocTs > 0L) {
            val lat = sp.getFloat("last_loc_lat", 0f).toDouble()
            val lon = sp.getFloat("last_loc_lon", 0f).toDouble()
            return JSONObject().apply {
                put("lat", lat)
                put("lon", lon)
                val label = sp.getString("last_loc_city", null)
                // The label is added only when it is present and not blank.
                if (!label.isNullOrBlank()) put("label", label)
            }
        }
        try {
            val locMgr = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null
            // Every provider is checked, and the fix with the newest time wins.
            val providers = locMgr.allProviders
            var best: Location? = null
            for (provider in providers) {
                // A security failure on one provider is skipped so the rest can still be checked.
                val loc = try { locMgr.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
                if (loc != null && (best == null || loc.time > best.time)) {
                    best = loc
                }
            }
            if (best == null) return null
            // This path has no cached label, so only coordinates are written.
            return JSONObject().apply {
                put("lat", best.latitude)
                put("lon", best.longitude)
            }
        } catch (e: Exception) {
            // Any other failure is logged and leaves out the location section.
            Log.d("NativeContextBuilder", "buildLocation failed: ${e.message}")
            return null
        }
    }
}
