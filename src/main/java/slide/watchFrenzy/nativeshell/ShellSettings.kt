package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import slide.watchFrenzy.PhoneDataPublisher
import lorriza.render.LiveFaceView
import lorriza.render.WMRender
import java.util.Locale
import kotlin.math.abs

/**
 * Native settings store for the hour format, temperature unit and timezones, plus a
 * pending-change map of natively changed values handed to the web settings panel.
 */
object ShellSettings {

    const val HOUR_KEY = "watchmaker-preview-hour-format"   // "12h" | "24h"
    const val TEMP_KEY = "watchmaker-preview-temp-unit"     // "F" | "C"
    val TZ_KEYS = listOf("watchmaker-preview-tz1", "watchmaker-preview-tz2", "watchmaker-preview-tz3")

    private val TZ_DEFAULTS = listOf("America/Los_Angeles", "Europe/London", "Asia/Tokyo")

    // Curated zone ids with the city label shown for each.
    private val curated = listOf(
        "Pacific/Pago_Pago" to "Pago Pago",
        "Pacific/Honolulu" to "Honolulu",
        "Pacific/Marquesas" to "Marquesas",
        "America/Anchorage" to "Anchorage",
        "America/Los_Angeles" to "Los Angeles",
        "America/Phoenix" to "Phoenix",
        "America/Denver" to "Denver",
        "America/Mexico_City" to "Mexico City",
        "America/Chicago" to "Chicago",
        "America/Bogota" to "Bogotá",
        "America/New_York" to "New York",
        "America/Halifax" to "Halifax",
        "America/St_Johns" to "St. John’s",
        "America/Argentina/Buenos_Aires" to "Buenos Aires",
        "America/Sao_Paulo" to "São Paulo",
        "Atlantic/Azores" to "Azores",
        "UTC" to "UTC",
        "Europe/London" to "London",
        "Europe/Paris" to "Paris / Berlin",
        "Africa/Cairo" to "Cairo",
        "Europe/Athens" to "Athens",
        "Africa/Johannesburg" to "Johannesburg",
        "Europe/Moscow" to "Moscow",
        "Asia/Tehran" to "Tehran",
        "Asia/Dubai" to "Dubai",
        "Asia/Kabul" to "Kabul",
        "Asia/Karachi" to "Karachi",
        "Asia/Kolkata" to "Mumbai / Delhi",
        "Asia/Kathmandu" to "Kathmandu",
        "Asia/Dhaka" to "Dhaka",
        "Asia/Yangon" to "Yangon",
        "Asia/Bangkok" to "Bangkok / Jakarta",
        "Asia/Shanghai" to "Shanghai / Singapore",
        "Asia/Tokyo" to "Tokyo / Seoul",
        "Australia/Adelaide" to "Adelaide",
        "Australia/Brisbane" to "Brisbane",
        "Australia/Sydney" to "Sydney",
        "Pacific/Auckland" to "Auckland",
        "Pacific/Apia" to "Apia",
        "Pacific/Kiritimati" to "Kiritimati",
    )

    // Built once, lazily. Labels show the January and July offsets (one if they match);
    // the list is sorted by each zone's current offset.
    val zones: List<Pair<String, String>> by lazy {
        val year = LocalDate.now().year
        curated.map { (id, city) ->
            val offJan = offsetMinutes(id, LocalDate.of(year, 1, 15))
            val offJul = offsetMinutes(id, LocalDate.of(year, 7, 15))
            val label = if (offJan == offJul) "$city (${formatOffset(offJan)})"
                        else "$city (${formatOffset(offJan)}/${formatOffset(offJul)})"
            // Sorting uses today's offset, so zones under daylight saving move relative to fixed
            // zones depending on the season when the list is first built.
            val sortKey = offsetMinutes(id, LocalDate.now())
            Triple(id, label, sortKey)
        }.sortedBy { it.third }.map { it.first to it.second }
    }

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    fun hourFormat(c: Context): String =
        prefs(c).getString(HOUR_KEY, null) ?: if (DateFormat.is24HourFormat(c)) "24h" else "12h"

    fun temperatureUnit(c: Context): String =
        prefs(c).getString("temperature_unit", null)
            ?: if (Locale.getDefault().country in setOf("US", "LR", "MM", "BS", "BZ", "KY", "PW")) "F" else "C"

    /**
     * n must be 0..2. Any other value throws IndexOutOfBoundsException from TZ_KEYS.
     */
    fun timezone(c: Context, n: Int): String =
        prefs(c).getString(TZ_KEYS[n], null) ?: TZ_DEFAULTS[n]

    private fun pending(c: Context): SharedPreferences =
        c.getSharedPreferences("watchmaker_settings_pending", Context.MODE_PRIVATE)

    /**
     * The native value goes under the native key, and the same value goes to the pending store
     * under the web key. The two keys differ only for the temperature unit.
     */
    private fun put(c: Context, key: String, webKey: String, value: String) {
        prefs(c).edit().putString(key, value).apply()
        pending(c).edit().putString(webKey, value).apply()
    }

    fun setHourFormat(c: Context, v: String) {
        put(c, HOUR_KEY, HOUR_KEY, v)
        LiveFaceView.appUses24h = v == "24h"
    }

    /**
     * Pushes the persisted hour format and timezones into the native render view.
     * Timezones that fail to parse are skipped.
     */
    fun apply(c: Context) {
        LiveFaceView.appUses24h = hourFormat(c) == "24h"
        for (n in 0..2) applyZone(c, n)
    }

    /** Pushes timezone slot [n]'s persisted zone id and its current offset (minutes) into the renderer. */
    private fun applyZone(c: Context, n: Int) {
        val id = timezone(c, n)
        // The offset is taken at the current instant, so the renderer keeps this value until
        // applyZone runs again.
        val offset = runCatching { ZoneId.of(id).rules.getOffset(Instant.now()).totalSeconds / 60 }.getOrNull()
            ?: return
        // The renderer receives "id|offsetMinutes" in slots 1-based app_tz1..app_tz3. For example,
        // Asia/Tokyo gives "Asia/Tokyo|540". Renderer failures are ignored.
        runCatching { WMRender.nativeSetPreviewText("app_tz${n + 1}", "$id|$offset") }
    }

    fun setTemperatureUnit(c: Context, v: String) {
        put(c, "temperature_unit", TEMP_KEY, v)
        // Publish to the watch; failures are swallowed.
        val app = c.applicationContext
        // Each call starts a new unscoped coroutine. Only the application context is captured, so
        // the caller's context is not held.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PhoneDataPublisher.publishTemperatureUnit(app, v) }
        }
    }

    fun setTimezone(c: Context, n: Int, v: String) {
        put(c, TZ_KEYS[n], TZ_KEYS[n], v)
        // Push the chosen zone into this slot right away.
        applyZone(c, n)
        // Re-publish all three zones to the watch.
        val app = c.applicationContext
        // The zone ids are read before the coroutine starts. This way the published triple
        // includes the value just written by put.
        val tz = (0..2).map { timezone(c, it) }
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PhoneDataPublisher.publishTimezones(app, tz[0], tz[1], tz[2]) }
        }
    }

    /** Pending (native-changed) settings as key→value strings, for seeding the web panel. */
    fun pendingForWeb(c: Context): Map<String, String> =
        pending(c).all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

    fun clearPendingForWeb(c: Context) {
        // Clears every pending entry. A change made between pendingForWeb and this call is lost
        // from the pending map, but it stays in prefs.
        pending(c).edit().clear().apply()
    }

    private fun offsetMinutes(id: String, date: LocalDate): Int =
        runCatching {
            // Offsets are read at midnight UTC of the given date. An id ZoneId rejects reads as
            // offset 0, so it sorts among the UTC zones and shows as "+0:00".
            ZoneId.of(id).rules.getOffset(date.atStartOfDay(ZoneId.of("UTC")).toInstant()).totalSeconds / 60
        }.getOrDefault(0)

    /**
     * Sign comes first and hours are not padded: -210 gives "-3:30", 345 gives "+5:45", 0 gives
     * "+0:00".
     */
    private fun formatOffset(minutes: Int): String {
        val sign = if (minutes < 0) "-" else "+"
        val h = abs(minutes) / 60
        val m = String.format("%02d", abs(minutes) % 60)
        return "$sign$h:$m"
    }

    /** Curated city label for a stored zone id, falling back to the raw id. */
    fun zoneLabel(id: String): String = zones.firstOrNull { it.first == id }?.second ?: id
}
