package slide.watchFrenzy.nativeshell

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import java.net.URL
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures
import lorriza.render.WMRender

/// Gathers live values for the native shell: battery and step count come from
/// the device, weather from the /api/weather backend at the phone's last
/// known location.
object ShellLiveData {
    // weather is fetched at most once per 15 min
    private var weather: Map<String, Double>? = null
    private var weatherAt = 0L

    fun locationGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    /** The shell context values (battery/charging/steps + weather). */
    suspend fun values(context: Context): Map<String, Double> {
        val v = HashMap<String, Double>()
        battery(context)?.let { (level, charging) ->
            v["battery"] = level.toDouble(); v["charging"] = if (charging) 1.0 else 0.0
        }
        // Weather keys are merged after battery; sources with missing data or permission simply
        // add no keys.
        if (locationGranted(context)) weather(context)?.let { v.putAll(it) }
        if (stepsGranted(context)) steps(context)?.let { v["steps"] = it.toDouble() }
        return v
    }

    /** Step counting is only attempted below Android 10 (API 29). */
    fun stepsGranted(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Steps walked today = raw counter minus the first reading of the day. */
    private suspend fun steps(context: Context): Int? {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
        val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return null
        // The sensor may never report, so the wait is capped at 1.5 s and a timeout yields null
        // rather than a step count.
        val total = withTimeoutOrNull(1500) {
            suspendCancellableCoroutine<Long> { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        // Only one reading is needed, so the listener removes itself at once; the
                        // isActive check skips resuming when the timeout has already cancelled the
                        // wait.
                        sm.unregisterListener(this)
                        if (cont.isActive) cont.resume(e.values[0].toLong())
                    }
                    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
                }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                // Unregisters when the timeout cancels the wait before any event arrived.
                cont.invokeOnCancellation { sm.unregisterListener(listener) }
            }
        } ?: return null
        val p = context.getSharedPreferences("shell_pedometer", Context.MODE_PRIVATE)
        // Only the day of the year is kept, so the same date one year later counts as the same
        // day.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // Stored as "day,start"; an empty or malformed value gives -1 defaults, which force a
        // fresh start below.
        val parts = p.getString("pedometer", "")!!.split(',')
        val dayStart = parts.getOrNull(0)?.toIntOrNull() ?: -1
        var start = parts.getOrNull(1)?.toLongOrNull() ?: -1L
        // The stored start is replaced when the saved day differs, nothing parseable is saved, or
        // the counter has gone below the saved start, as after a reboot; so the result is never
        // negative.
        if (dayStart != day || start < 0 || total < start) { // new day, first run, or counter reset
            start = total
            p.edit().putString("pedometer", "$day,$start").apply()
        }
        return (total - start).toInt()
    }

    /** Mirror the current values into the render bridge's preview table. */
    suspend fun push(context: Context) {
        for ((k, v) in values(context)) {
            // Each key is pushed on its own so one failing native call does not stop the rest.
            runCatching { WMRender.nativeSetPreview(k, v) }
        }
    }

    /** Charge level 0-100 and whether it is charging, from the sticky battery
     *  broadcast. Null if the device doesn't report it. */
    private fun battery(context: Context): Pair<Int, Boolean>? {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // A missing level or non-positive scale would give a meaningless or divide-by-zero
        // percentage.
        if (level < 0 || scale <= 0) return null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // Normalises to percent, e.g. level 150 of scale 200 → 75.
        return (level * 100 / scale) to charging
    }

    /** Current conditions mapped to weather value keys, from /api/weather.
     *  Location comes from the phone's last fix. Cached 15 min. */
    @SuppressLint("MissingPermission")
    private suspend fun weather(context: Context): Map<String, Double>? {
        // A cached result younger than 15 minutes is returned without asking for location or
        // contacting the server.
        weather?.let { if (System.currentTimeMillis() - weatherAt < 15 * 60_000) return it }
        val loc = runCatching {
            LocationServices.getFusedLocationProviderClient(context).lastLocation.await()
        }.getOrNull() ?: return weather

        val json = withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("${DevFeatures.serverURL}/api/weather?lat=${
                    "%.2f".format(Locale.US, loc.latitude)
                }&lon=${"%.2f".format(Locale.US, loc.longitude)}")
                JSONObject(String(url.readBytes()))
            }.getOrNull()
        } ?: return weather

        val current = json.optJSONObject("current")
        val hour = json.optJSONArray("hourly")?.optJSONObject(0)
        val day = json.optJSONArray("daily")?.optJSONObject(0)
        val v = HashMap<String, Double>()
        // optDouble yields NaN for missing or non-numeric fields; those keys are left out instead
        // of stored as NaN.
        fun Double.keep() = if (isNaN()) null else this

        current?.optDouble("temp")?.keep()?.let { v["temp"] = it }
        day?.optDouble("tempMax")?.keep()?.let { v["temp_hi"] = it }
        day?.optDouble("tempMin")?.keep()?.let { v["temp_lo"] = it }
        // symbol e.g. "partlycloudy_day" / "heavyrainandthunder" → condition number
        (current?.optString("symbol") ?: hour?.optString("symbol"))
            ?.takeIf { it.isNotBlank() }?.let { v["condition"] = condition(it).toDouble() }
        day?.optDouble("precip")?.keep()?.let { v["rain"] = it }
        hour?.optDouble("windDir")?.keep()?.let { v["wind_dir"] = it }
        // wind m/s → km/h
        (current?.optDouble("wind") ?: hour?.optDouble("wind"))?.keep()?.let { v["wind_speed"] = it * 3.6 }
        (current?.optDouble("humidity") ?: hour?.optDouble("humidity"))?.keep()?.let { v["humidity"] = it }
        hour?.optDouble("pressure")?.keep()?.let { v["pressure"] = it }
        hour?.optDouble("cloud")?.keep()?.let { v["clouds"] = it }
        // sunrise/sunset are ISO times; reduce to minutes-of-day in the
        // device's local timezone.
        day?.optString("sunrise")?.let { minutesOfDay(it) }?.let { v["sunrise"] = it.toDouble() }
        day?.optString("sunset")?.let { minutesOfDay(it) }?.let { v["sunset"] = it.toDouble() }

        // Each successful fetch replaces the whole cache, so keys absent from this response
        // disappear.
        weather = v; weatherAt = System.currentTimeMillis()
        return v
    }

    /** Symbol code → condition number (1 clear, 2·3 part cloud,
     *  4 cloudy, 5 rain, 6 heavy rain, 7 thunder, 8 snow, 9 fog). */
    fun condition(symbol: String): Int {
        // Only the part before '_' is matched, e.g. "partlycloudy_day" becomes "partlycloudy" → 3.
        val base = symbol.substringBefore('_')
        // Order matters: "heavyrainandthunder" must hit thunder before the rain checks, and
        // "heavyrain" before "rain".
        return when {
            base.contains("thunder") -> 7
            base.contains("snow") || base.contains("sleet") -> 8
            base == "fog" -> 9
            base.contains("heavyrain") -> 6
            base.contains("rain") -> 5
            base == "clearsky" -> 1
            base == "fair" -> 2
            base == "partlycloudy" -> 3
            base == "cloudy" -> 4
            else -> 3
        }
    }

    /** Minutes since local midnight for an ISO-8601 time like
     *  "2023-06-14T07:30:00+01:00"; null when unparseable. */
    private fun minutesOfDay(iso: String): Int? = runCatching {
        // "…T07:30+01:00" (no seconds) → "…T07:30:00+01:00"
        val fixed = if (Regex("""T\d\d:\d\d[+\-Z]""").containsMatchIn(iso))
            iso.replaceFirst(Regex("""(T\d\d:\d\d)"""), "$1:00") else iso
        val t = OffsetDateTime.parse(fixed).atZoneSameInstant(ZoneId.systemDefault())
        // E.g. "2023-06-14T07:30:00+01:00" on a UTC+2 device gives 08:30 → 510.
        t.hour * 60 + t.minute
    }.getOrNull()
}
