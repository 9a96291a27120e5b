package slide.watchFrenzy

import android.util.Log
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Inspects the user's watchface APK to detect which complications it uses.
 *
 * Parses `res/raw/watchface.xml` (and `res/raw/watch.xml`) for the well-known
 * provider class markers:
 *   - `.complications.SunProvider` or `.complications.WeatherLocationProvider`
 *     → user watchface needs phone location data
 *   - `.complications.CalendarEvent`
 *     → user watchface needs phone calendar data
 *   - `data_points="{!wf_...` in `res/raw/watch.xml`
 *     → the phone must publish location even if no native location
 *       complication is present
 *
 * No class loading or APK install is needed — just a zip entry read.
 */
object WatchComplicationScanner {
    private const val TAG = "WatchComplicationScanner"

    private const val WATCHFACE_ENTRY = "res/raw/watchface.xml"
    private const val WATCH_XML_ENTRY = "res/raw/watch.xml"
    private const val SUN_MARKER = ".complications.SunProvider"
    private const val WEATHER_LOCATION_MARKER = ".complications.WeatherLocationProvider"
    private const val CALENDAR_MARKER = ".complications.CalendarEvent"

    /**
     * Allows whitespace around '=' and matches only the opening `"{!wf_` of the value, not the
     * whole attribute.
     */
    private val WEATHER_CHART_DATAPOINTS = Regex("""data_points\s*=\s*"\{!wf_""")

    /** What a watchface needs from the phone for its dynamic content. */
    data class Result(
        val needsLocation: Boolean,
        val needsCalendar: Boolean,
    )

    /**
     * Never throws: a missing file, a non-zip file or a read error all give a result with both
     * flags false.
     */
    fun scan(apkFile: File): Result {
        return try {
            ZipFile(apkFile).use { zip -> scanZip(zip) }
        } catch (e: Exception) {
            Log.d(TAG, "scan failed: ${e.message}")
            Result(needsLocation = false, needsCalendar = false)
        }
    }

    private fun scanZip(zip: ZipFile): Result {
        // Without watchface.xml, watch.xml is not read either, so both flags stay false.
        val entry = zip.getEntry(WATCHFACE_ENTRY) ?: run {
            Log.d(TAG, "scan: no $WATCHFACE_ENTRY in apk")
            return Result(needsLocation = false, needsCalendar = false)
        }
        val xml = readEntry(zip, entry)
        // These are plain substring checks, not XML parsing, so a marker anywhere in the text
        // counts, even inside a comment.
        val nativeLocationNeeded = SUN_MARKER in xml || WEATHER_LOCATION_MARKER in xml
        val calendarNeeded = CALENDAR_MARKER in xml
        val weatherEntry = zip.getEntry(WATCH_XML_ENTRY)
        // watch.xml is optional; if it is absent, this is false.
        val weatherNeeded = weatherEntry?.let { readEntry(zip, it) }
            ?.contains(WEATHER_CHART_DATAPOINTS) == true
        val locationNeeded = nativeLocationNeeded || weatherNeeded
        Log.d(TAG, "scan: needsLocation=$locationNeeded needsCalendar=$calendarNeeded")
        return Result(needsLocation = locationNeeded, needsCalendar = calendarNeeded)
    }

    /**
     * Reads the whole entry into memory and decodes it as UTF-8.
     */
    private fun readEntry(zip: ZipFile, entry: ZipEntry): String =
        zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
}
