package slide.watchFrenzy

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Geocoder
import android.net.Uri
import android.os.BatteryManager
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.nativeshell.WebTabView
import slide.watchFrenzy.nativeshell.refreshBridgeSeries

/**
 * Phone‑side publisher: pushes device data (location, calendar, weather,
 * temperature unit, timezones, battery, Tasker slots, sport) to the watch
 * over the Wearable `DataLayer` (via `PutDataMapRequest`).
 *
 * All pushes are best‑effort: failures show up as a `Log.d("dd")` line in
 * logcat and the watch keeps its previous data until the next push.
 *
 * Calling convention: invoke from a coroutine context.
 */
object PhoneDataPublisher {

    private const val TAG = "dd"
    private const val TASKER_PREFS = "watchmaker"

    private const val TASKER_SLOT_KEY_PREFIX = "tag_tasker"

    /** Number of Tasker slots published to the watch. */
    const val TASKER_SLOTS: Int = 3

    // Wearable DataLayer paths.
    private const val PATH_LOCATION      = "/lorriza/data/location"
    private const val PATH_CALENDAR_NEXT = "/lorriza/data/calendar/next"
    private const val PATH_WEATHER       = "/lorriza/data/weather"
    private const val PATH_TEMPERATURE_UNIT = "/lorriza/data/temperature_unit"
    private const val PATH_TIMEZONES     = "/lorriza/data/timezones"
    private const val PATH_BATTERY       = "/lorriza/data/battery"
    private const val PATH_SPORT         = "/lorriza/data/sport"
    private const val PATH_TASKER        = "/lorriza/data/tasker"

    // DataMap keys — must match the reader side.
    private const val KEY_LAT        = "lat"
    private const val KEY_LON        = "lon"
    private const val KEY_CITY       = "city"
    private const val KEY_COUNT         = "count"
    private const val KEY_TITLES        = "titles"
    private const val KEY_START_MS_ARR  = "startMsArr"
    private const val KEY_END_MS_ARR    = "endMsArr"
    private const val KEY_LOCATIONS     = "locations"
    private const val KEY_TS            = "ts"
    private const val KEY_PCT      = "pct"
    private const val KEY_CHARGING = "charging"

    // Maximum number of upcoming calendar events pushed to the watch.
    private const val MAX_EVENTS = 3

    private data class NextEvent(
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val location: String
    )

    /** True iff `Manifest.permission.ACCESS_COARSE_LOCATION` is granted. */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** True iff `Manifest.permission.READ_CALENDAR` is granted. */
    fun hasCalendarPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Pull `lastLocation`, reverse‑geocode it to a coarse city name, and
     * push the result onto the wearable `DataLayer`. Must be called from
     * a coroutine; uses Play Services' `Tasks.await()` for the location
     * fetch.
     *
     * No-ops if `hasLocationPermission` is false or no cached
     * location is available.
     */
    suspend fun publishLocationIfAvailable(context: Context) {
        if (!hasLocationPermission(context)) {
            Log.d(TAG, "PhoneDataPublisher: no location permission, skipping")
            return
        }
        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // lastLocation only reads a cached fix and never requests a new one, so null is normal
            // right after boot or with location off.
            val loc = client.lastLocation.await() ?: run {
                Log.d(TAG, "PhoneDataPublisher: lastLocation returned null")
                return
            }
            val city = reverseGeocodeCity(context, loc.latitude, loc.longitude)
            // Cache the fix and city; the weather push reads the city back from here.
            context.getSharedPreferences(TASKER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putFloat("last_loc_lat", loc.latitude.toFloat())
                .putFloat("last_loc_lon", loc.longitude.toFloat())
                .putString("last_loc_city", city)
                .putLong("last_loc_ts", System.currentTimeMillis())
                .apply()
            val req = PutDataMapRequest.create(PATH_LOCATION).apply {
                dataMap.putDouble(KEY_LAT, loc.latitude)
                dataMap.putDouble(KEY_LON, loc.longitude)
                dataMap.putString(KEY_CITY, city)
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed location lat=${loc.latitude} lon=${loc.longitude} city=$city")
        } catch (se: SecurityException) {
            // Permission was granted at hasLocationPermission() time but
            // revoked between then and the actual API call — or the OS
            // simply refused. Log and move on.
            Log.d(TAG, "PhoneDataPublisher: SecurityException ${se.message}")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: error ${e.message}")
        }
    }

    /**
     * Reverse‑geocode lat/lon into a coarse locality name on the IO
     * dispatcher using `Geocoder.getFromLocation`.
     *
     * Returns null on any failure — caller treats null as "no city".
     */
    @Suppress("DEPRECATION")
    private suspend fun reverseGeocodeCity(
        context: Context,
        lat: Double,
        lon: Double
    ): String? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            @Suppress("DEPRECATION")
            val results = geocoder.getFromLocation(lat, lon, 1)
            val first = results?.firstOrNull() ?: return@withContext null
            // Falls back from locality to sub-admin area to admin area; null if all three are
            // missing.
            first.locality ?: first.subAdminArea ?: first.adminArea
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: geocoder failed ${e.message}")
            null
        }
    }

    /**
     * Query the calendar provider for the next [MAX_EVENTS] events
     * starting at or after now within a 7-day window and push them
     * onto the wearable `DataLayer`.
     *
     * Empty calendar / no upcoming events in the next 7 days is a valid
     * outcome — in that case `count` is set to 0.
     *
     * Must be called from a coroutine; the calendar query itself is
     * synchronous (no Tasks involved).
     */
    suspend fun publishCalendarNextIfAvailable(context: Context) {
        if (!hasCalendarPermission(context)) {
            Log.d(TAG, "PhoneDataPublisher: no calendar permission, skipping")
            return
        }
        try {
            val events = queryNextEvents(context, MAX_EVENTS)
            val req = PutDataMapRequest.create(PATH_CALENDAR_NEXT).apply {
                // count mirrors the array lengths, which are all equal because every array is
                // built from the same list.
                dataMap.putInt(KEY_COUNT, events.size)
                dataMap.putStringArray(KEY_TITLES, events.map { it.title }.toTypedArray())
                dataMap.putLongArray(KEY_START_MS_ARR, events.map { it.startMs }.toLongArray())
                dataMap.putLongArray(KEY_END_MS_ARR,   events.map { it.endMs   }.toLongArray())
                dataMap.putStringArray(KEY_LOCATIONS,  events.map { it.location }.toTypedArray())
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed calendar count=${events.size} firstTitle=${events.firstOrNull()?.title}")
        } catch (se: SecurityException) {
            Log.d(TAG, "PhoneDataPublisher: calendar SecurityException ${se.message}")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: calendar error ${e.message}")
        }
    }

    /**
     * Query `CalendarContract.Instances` for events starting at or
     * after now within a 7-day window, capped at [limit], ascending by
     * start time. Returns an empty list when the provider returns no cursor.
     */
    private fun queryNextEvents(context: Context, limit: Int): List<NextEvent> {
        val now = System.currentTimeMillis()
        val weekOut = now + TimeUnit.DAYS.toMillis(7)
        val uri: Uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                // Instances requires the begin and end of the window as path segments; the BEGIN
                // >= now selection then drops events already in progress.
                ContentUris.appendId(it, now)
                ContentUris.appendId(it, weekOut)
            }
            .build()
        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION
        )
        val selection = "${CalendarContract.Instances.BEGIN} >= ?"
        val selectionArgs = arrayOf(now.toString())
        // The LIMIT is appended to the sort order because the provider query has no separate limit
        // argument.
        val sortOrder = "${CalendarContract.Instances.BEGIN} ASC LIMIT $limit"
        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
        cursor?.use { c ->
            val out = ArrayList<NextEvent>(limit)
            while (c.moveToNext()) {
                out.add(NextEvent(
                    title    = c.getString(0) ?: "",
                    startMs  = c.getLong(1),
                    endMs    = c.getLong(2),
                    location = c.getString(3) ?: ""
                ))
            }
            // Returns from inside use so the cursor is closed before the list is handed back.
            return out
        }
        return emptyList()
    }

    /**
     * Fetch normalized weather via [fetchYrForecastNormalized], push the
     * wearable DataLayer sidecar and cache the WebView bridge JSON in
     * [lastWeatherJson].
     * Throttled to once per [WEATHER_MIN_REFETCH_MS] via [lastWeatherFetchMs].
     *
     * The HTTP fetch runs on Dispatchers.IO.
     */
    suspend fun publishWeatherIfAvailable(context: Context) {
        if (!hasLocationPermission(context)) {
            Log.d(TAG, "PhoneDataPublisher: no location permission, skipping weather")
            return
        }
        val now = System.currentTimeMillis()
        // The throttle clock only advances after a successful push, so a failed fetch is retried
        // on the next call rather than waiting 30 minutes.
        if (now - lastWeatherFetchMs < WEATHER_MIN_REFETCH_MS) {
            Log.d(TAG, "PhoneDataPublisher: weather throttled (${(now - lastWeatherFetchMs) / 1000}s since last)")
            return
        }
        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            val loc = client.lastLocation.await() ?: run {
                Log.d(TAG, "PhoneDataPublisher: weather no lastLocation")
                return
            }
            val lat = "%.1f".format(Locale.ROOT, loc.latitude)
            val lon = "%.1f".format(Locale.ROOT, loc.longitude)
            val normalized = withContext(Dispatchers.IO) {
                fetchYrForecastNormalized(lat.toDouble(), lon.toDouble())
            } ?: return

            val hArr = normalized.optJSONArray("hourly") ?: JSONArray()
            val dArr = normalized.optJSONArray("daily")  ?: JSONArray()
            // The watch receives at most 24 hourly and 5 daily entries, while the bridge JSON
            // keeps the full normalized arrays.
            val count24 = minOf(hArr.length(), 24)
            val count5  = minOf(dArr.length(), 5)

            val tempH = FloatArray(count24);  val precipH = FloatArray(count24)
            val tsH   = LongArray(count24)
            val symH  = Array(count24) { "" }
            for (i in 0 until count24) {
                // A missing entry leaves zeros and an empty symbol at that index, so every array
                // keeps the same length and index i refers to the same hour in all of them.
                val h = hArr.optJSONObject(i) ?: continue
                tempH[i]   = h.optDouble("temp",   0.0).toFloat()
                precipH[i] = h.optDouble("precip", 0.0).toFloat()
                tsH[i]     = parseIsoMs(h.optString("ts"))
                symH[i]    = h.optString("symbol") ?: ""
            }
            val tempHi  = FloatArray(count5); val tempLo = FloatArray(count5); val precipD = FloatArray(count5)
            val tsD     = LongArray(count5)
            val sunrise = LongArray(count5);  val sunset  = LongArray(count5)
            val symD    = Array(count5) { "" }
            for (i in 0 until count5) {
                val d = dArr.optJSONObject(i) ?: continue
                tempHi[i]  = d.optDouble("tempMax", 0.0).toFloat()
                tempLo[i]  = d.optDouble("tempMin", 0.0).toFloat()
                precipD[i] = d.optDouble("precip",  0.0).toFloat()
                // Daily dates are plain "yyyy-MM-dd"; appending midnight UTC makes them parseable
                // as an Instant, e.g. "2024-03-01" becomes the epoch ms of that UTC midnight.
                tsD[i]     = parseIsoMs(d.optString("date") + "T00:00:00Z")
                sunrise[i] = parseIsoMs(d.optString("sunrise"))
                sunset[i]  = parseIsoMs(d.optString("sunset"))
                symD[i]    = d.optString("symbol") ?: ""
            }

            val cityName = context.getSharedPreferences(TASKER_PREFS, Context.MODE_PRIVATE)
                .getString("last_loc_city", null) ?: ""
            val req = PutDataMapRequest.create(PATH_WEATHER).apply {
                dataMap.putFloatArray("temp_hourly",    tempH)
                dataMap.putFloatArray("precip_hourly",  precipH)
                dataMap.putLongArray ("ts_hourly",      tsH)
                dataMap.putFloatArray("temp_daily_hi",  tempHi)
                dataMap.putFloatArray("temp_daily_lo",  tempLo)
                dataMap.putFloatArray("precip_daily",   precipD)
                dataMap.putLongArray ("ts_daily",       tsD)
                dataMap.putLongArray ("sunrise_daily",  sunrise)
                dataMap.putLongArray ("sunset_daily",   sunset)
                dataMap.putStringArray("symbol_hourly", symH)
                dataMap.putStringArray("symbol_daily",  symD)
                dataMap.putString("city", cityName)
                dataMap.putLong("ts", now)
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            // Set only after putDataItem succeeds, so an exception in the push leaves the throttle
            // open.
            lastWeatherFetchMs = now
            lastWeatherJson = buildWeatherBridgeJson(
                normalized, lat.toDouble(), lon.toDouble(), now
            )
            // Runs after lastWeatherJson is assigned so the WebView re-pulls the new value.
            nudgeWebViewSeries()
            Log.d(TAG, "PhoneDataPublisher: pushed weather hourly=$count24 daily=$count5")
        } catch (se: SecurityException) {
            Log.d(TAG, "PhoneDataPublisher: weather SecurityException ${se.message}")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: weather error ${e.message}")
        }
    }

    /**
     * Wrap the normalized hourly/daily arrays with the update time and the
     * location into the JSON handed to the WebView bridge.
     */
    private fun buildWeatherBridgeJson(
        src: JSONObject,
        lat: Double,
        lon: Double,
        nowMs: Long,
    ): String {
        val out = JSONObject()
        out.put("updated", java.time.Instant.ofEpochMilli(nowMs).toString())
        out.put("location", JSONObject().put("lat", lat).put("lon", lon))
        out.put("hourly", src.optJSONArray("hourly") ?: JSONArray())
        out.put("daily", src.optJSONArray("daily") ?: JSONArray())
        return out.toString()
    }

    // 30 minutes between weather fetches.
    private const val WEATHER_MIN_REFETCH_MS = 1_800_000L
    private var lastWeatherFetchMs: Long = 0L

    /** Bridge weather JSON rebuilt by the last successful
     *  [publishWeatherIfAvailable]. */
    @Volatile private var lastWeatherJson: String? = null
    fun cachedWeatherJson(): String? = lastWeatherJson

    /**
     * Ask the foregrounded WebView, if any, to re-pull its bridge series
     * so it picks up the new weather.
     */
    private fun nudgeWebViewSeries() {
        try {
            val view = WebTabView.foregrounded
            // post runs the refresh on the WebView's UI thread; a null view means nothing is in
            // the foreground.
            view?.post {
                view.refreshBridgeSeries()
            }
        } catch (_: Throwable) {
            // WebView mid-teardown — skip.
        }
    }

    /**
     * Blank or unparseable timestamps map to 0, which readers must treat as "unknown" rather than
     * the epoch.
     */
    private fun parseIsoMs(iso: String): Long =
        if (iso.isBlank()) 0L else try { java.time.Instant.parse(iso).toEpochMilli() } catch (_: Throwable) { 0L }

    /**
     * Publish the user's temperature-unit preference ("C" or "F", any case)
     * to the watch via the wearable DataLayer. Other values are ignored.
     *
     * Best-effort like the rest of this object — failures land in logcat
     * and the watchface keeps its previous value.
     */
    suspend fun publishTemperatureUnit(context: Context, unit: String) {
        val u = unit.uppercase(Locale.ROOT)
        // Any value other than C or F after upper-casing, including an empty string, is dropped
        // without a push.
        if (u != "C" && u != "F") return
        try {
            val req = PutDataMapRequest.create(PATH_TEMPERATURE_UNIT).apply {
                dataMap.putString("unit", u)
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed temperature_unit=$u")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: temperature_unit error ${e.message}")
        }
    }

    /**
     * Publish the three user-configured timezone IDs (picker values, e.g.
     * `"Europe/Copenhagen"`) to the watch. A null slot is sent as an
     * empty string.
     */
    suspend fun publishTimezones(context: Context, tz1: String?, tz2: String?, tz3: String?) {
        try {
            // Positions are fixed: index 0 is always tz1, so an empty slot keeps the others in
            // place.
            val ids = listOf(tz1.orEmpty(), tz2.orEmpty(), tz3.orEmpty())
            val req = PutDataMapRequest.create(PATH_TIMEZONES).apply {
                dataMap.putStringArray("zones", ids.toTypedArray())
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed timezones tz1=$tz1 tz2=$tz2 tz3=$tz3")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: timezones error ${e.message}")
        }
    }

    /**
     * Read the phone's current battery state and push it to the watch.
     * Uses the sticky ACTION_BATTERY_CHANGED broadcast to get the
     * percentage and charging status.
     */
    suspend fun publishBattery(context: Context) {
        try {
            // Passing a null receiver registers nothing and only returns the last sticky
            // ACTION_BATTERY_CHANGED intent.
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: run {
                Log.d(TAG, "PhoneDataPublisher: battery: no sticky broadcast")
                return
            }
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Missing extras default to -1; scale must be positive to avoid division by zero.
            if (level < 0 || scale <= 0) {
                Log.d(TAG, "PhoneDataPublisher: battery: invalid level/scale")
                return
            }
            // Percentage from level over scale, e.g. level 57 of scale 100 gives 57; the clamp
            // guards against level exceeding scale.
            val pct = (level * 100f / scale).toInt().coerceIn(0, 100)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // FULL counts as charging because the device is still on power.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                          status == BatteryManager.BATTERY_STATUS_FULL
            val req = PutDataMapRequest.create(PATH_BATTERY).apply {
                dataMap.putInt(KEY_PCT, pct)
                dataMap.putBoolean(KEY_CHARGING, charging)
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed battery pct=$pct charging=$charging")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: battery error ${e.message}")
        }
    }

    /**
     * Cache a Tasker-pushed value into the requested slot (1..[TASKER_SLOTS])
     * of the shared prefs and immediately republish the full slot array to
     * `/lorriza/data/tasker`.
     *
     * Out-of-range slots are logged and ignored.
     */
    suspend fun publishTaskerSlot(context: Context, slot: Int, value: String?) {
        // Slots are 1-based; prefs keys are the prefix plus the slot number, e.g. "tag_tasker2".
        if (slot !in 1..TASKER_SLOTS) {
            Log.d(TAG, "PhoneDataPublisher: tasker slot $slot out of range, skipping")
            return
        }
        // apply is asynchronous, but the in-memory prefs are updated at once, so the following
        // read already sees the new value.
        context.getSharedPreferences(TASKER_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("$TASKER_SLOT_KEY_PREFIX$slot", value)
            .apply()
        publishTaskerSlots(context)
    }

    /**
     * Push the full slot array. Reads whatever's in the shared prefs for
     * each slot (defaulting to "").
     */
    suspend fun publishTaskerSlots(context: Context) {
        try {
            val prefs = context.getSharedPreferences(TASKER_PREFS, Context.MODE_PRIVATE)
            // Index i is published for slot i + 1, and unset slots become "" so the array always
            // has TASKER_SLOTS entries.
            val slots = Array(TASKER_SLOTS) { i ->
                prefs.getString("$TASKER_SLOT_KEY_PREFIX${i + 1}", null) ?: ""
            }
            val req = PutDataMapRequest.create(PATH_TASKER).apply {
                dataMap.putStringArray("slots", slots)
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            val summary = slots.mapIndexed { i, v -> "[${i + 1}]='$v'" }.joinToString(" ")
            Log.d(TAG, "PhoneDataPublisher: pushed tasker slots $summary")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: tasker error ${e.message}")
        }
    }

    /**
     * Fetch the current sport payload for the pinned fixture / favourite
     * team from the server, download and shrink both team logos, and push
     * everything to the watch. Blank image URLs are sent as empty byte
     * arrays.
     */
    suspend fun publishSport(context: Context) {
        try {
            val prefs = context.getSharedPreferences(TASKER_PREFS, Context.MODE_PRIVATE)
            // Blank ids are treated as absent and omitted from the query.
            val fixtureId = prefs.getString("sport_fixture_id", null)?.takeIf { it.isNotBlank() }
            val favId = prefs.getString("sport_fav_id", null)?.takeIf { it.isNotBlank() }
            val json = withContext(Dispatchers.IO) {
                fetchSportJson(fixtureId, favId)
            } ?: run {
                Log.d(TAG, "PhoneDataPublisher: sport fetch returned null")
                return
            }
            val favImage = json.optString("sport_fav_image", "")
            val oppImage = json.optString("sport_opp_image", "")
            // Logos are fetched one after the other; a failed or blank logo is sent as an empty
            // byte array, never as a missing key.
            val favImageBytes = if (favImage.isBlank()) null else withContext(Dispatchers.IO) {
                fetchAndShrinkLogo(favImage)
            }
            val oppImageBytes = if (oppImage.isBlank()) null else withContext(Dispatchers.IO) {
                fetchAndShrinkLogo(oppImage)
            }
            val req = PutDataMapRequest.create(PATH_SPORT).apply {
                dataMap.putString("status", json.optString("sport_status", ""))
                dataMap.putString("league", json.optString("sport_league", ""))
                dataMap.putString("fav", json.optString("sport_fav", ""))
                dataMap.putString("opp", json.optString("sport_opp", ""))
                dataMap.putInt("favScore", json.optInt("sport_fav_score", 0))
                dataMap.putInt("oppScore", json.optInt("sport_opp_score", 0))
                dataMap.putString("clock", json.optString("sport_clock", ""))
                dataMap.putString("period", json.optString("sport_period", ""))
                dataMap.putString("headlines", json.optString("sport_headlines", ""))
                dataMap.putInt("state", json.optInt("sport_state", 0))
                dataMap.putByteArray("favImageBytes", favImageBytes ?: ByteArray(0))
                dataMap.putByteArray("oppImageBytes", oppImageBytes ?: ByteArray(0))
                dataMap.putLong(KEY_TS, System.currentTimeMillis())
            }.setUrgent()
            Wearable.getDataClient(context).putDataItem(req.asPutDataRequest()).await()
            Log.d(TAG, "PhoneDataPublisher: pushed sport ${json.optString("sport_fav")} " +
                "${json.optInt("sport_fav_score")}-${json.optInt("sport_opp_score")} " +
                "${json.optString("sport_opp")} '${json.optString("sport_headlines")}' " +
                "favImg=${favImageBytes?.size ?: 0}B oppImg=${oppImageBytes?.size ?: 0}B")
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: sport error ${e.message}")
        }
    }

    /**
     * Download the raw bytes at [urlStr]. Returns null on a non-200
     * response or any failure.
     */
    private fun fetchBytes(urlStr: String): ByteArray? = try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
        }
        try {
            // Redirects that are not followed and other non-200 codes all yield null.
            if (conn.responseCode != 200) {
                Log.d(TAG, "PhoneDataPublisher: fetchBytes $urlStr HTTP ${conn.responseCode}")
                null
            } else {
                conn.inputStream.use { it.readBytes() }
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Log.d(TAG, "PhoneDataPublisher: fetchBytes $urlStr failed ${e.message}")
        null
    }

    /**
     * Fetch a team logo, downscale it to at most [MAX_TEAM_LOGO_DIM] px on
     * the longest edge, center it on a transparent [MAX_TEAM_LOGO_DIM]²
     * canvas and return it PNG-encoded. Returns null on any failure
     * (network, decode, resize).
     */
    internal fun fetchAndShrinkLogo(urlStr: String): ByteArray? {
        val raw = fetchBytes(urlStr) ?: return null
        return try {
            val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
            // Scale is capped at 1 so small logos are never enlarged; e.g. a 512×256 logo gets
            // 0.25 and becomes 128×64.
            val scale = minOf(
                1f,
                MAX_TEAM_LOGO_DIM.toFloat() / maxOf(src.width, src.height)
            )
            // coerceAtLeast(1) keeps very thin images from scaling to a zero dimension, which
            // createScaledBitmap rejects.
            val w = (src.width * scale).toInt().coerceAtLeast(1)
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            val scaled = if (w == src.width && h == src.height) {
                src
            } else {
                Bitmap.createScaledBitmap(src, w, h, true)
            }
            // Pad to a square transparent canvas with `scaled` centered so
            // non-square logos keep their aspect; ARGB_8888 + PNG keep alpha.
            val dim = MAX_TEAM_LOGO_DIM
            val padded = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(padded)
            // Centering offsets, e.g. a 128×64 logo is drawn at dy = 32.
            val dx = (dim - w) / 2f
            val dy = (dim - h) / 2f
            canvas.drawBitmap(scaled, dx, dy, null)
            val out = ByteArrayOutputStream()
            // PNG ignores the quality argument; it is lossless.
            padded.compress(Bitmap.CompressFormat.PNG, 100, out)
            val result = out.toByteArray()
            Log.d(TAG, "PhoneDataPublisher: shrunk $urlStr ${raw.size}B → ${result.size}B (${src.width}×${src.height} → ${w}×${h} padded to ${dim}×${dim})")
            result
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: shrink $urlStr failed ${e.message}")
            null
        }
    }

    /**
     * Fetch the sport payload from the server's `GET /api/sport/current`.
     *
     * Query params:
     *   fixture=<id>   — pinned fixture
     *   team=<id>      — favourite team id
     *
     * Returns the parsed JSON on HTTP 200, null otherwise.
     */
    internal fun fetchSportJson(fixtureId: String?, favId: String?): JSONObject? {
        return try {
            val params = ArrayList<String>()
            // Ids are URL-encoded so spaces or ampersands cannot break the query string.
            if (fixtureId != null) params.add("fixture=" + URLEncoder.encode(fixtureId, "UTF-8"))
            if (favId != null) params.add("team=" + URLEncoder.encode(favId, "UTF-8"))
            // With neither id set the request has no query and the server chooses what to return.
            val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")

            val conn = (URL(DevFeatures.serverURL + "/api/sport/current" + query).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 5_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conn.responseCode != 200) {
                    Log.d(TAG, "PhoneDataPublisher: sport HTTP ${conn.responseCode}")
                    null
                } else {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A malformed body throws here and is caught below, returning null.
                    JSONObject(body)
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, "PhoneDataPublisher: sport fetch failed ${e.message}")
            null
        }
    }

    /**
     * Fetch the yr.no Locationforecast/2.0/compact forecast plus
     * Sunrise/3.0/sun times for the next [SUNRISE_DAYS] days and normalize
     * them into `hourly` (ts/temp/precip/symbol) and `daily`
     * (date/tempMin/tempMax/precip/symbol/sunrise/sunset) arrays.
     * Returns null on any failure.
     */
    internal fun fetchYrForecastNormalized(lat: Double, lon: Double): JSONObject? {
        return try {
            val conn = (URL("$FORECAST_URL_BASE?lat=$lat&lon=$lon").openConnection()
                as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("User-Agent", MET_USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }
            val body = try {
                if (conn.responseCode != 200) {
                    Log.d(TAG, "PhoneDataPublisher: yr.no forecast http ${conn.responseCode}")
                    // This return leaves the whole function with null; the finally block still
                    // disconnects first.
                    return null
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val yr = JSONObject(body)
            // Without a timeseries array there is nothing to normalize, so the result is null.
            val tss = yr.optJSONObject("properties")?.optJSONArray("timeseries") ?: return null

            val today = LocalDate.now(ZoneOffset.UTC)
            val sunByDate = mutableMapOf<String, Pair<Long, Long>>()
            // One thread per day fetches sun times in parallel; each failure is swallowed, so a
            // missing day simply has no sunrise or sunset keys.
            val fetches = (0 until SUNRISE_DAYS).map { offset ->
                Thread {
                    val date = today.plusDays(offset.toLong()).toString()
                    var c: HttpURLConnection? = null
                    try {
                        // offset=+00:00 asks for UTC times, matching the UTC dates used as bucket
                        // keys.
                        c = (URL("$SUNRISE_URL_BASE?lat=$lat&lon=$lon&date=$date&offset=+00:00")
                            .openConnection() as HttpURLConnection).apply {
                            connectTimeout = 8000
                            readTimeout = 10000
                            setRequestProperty("User-Agent", MET_USER_AGENT)
                            setRequestProperty("Accept", "application/json")
                        }
                        if (c.responseCode != 200) return@Thread
                        val j = c.inputStream.bufferedReader().use { it.readText() }
                        val props = JSONObject(j).optJSONObject("properties") ?: return@Thread
                        val riseT = props.optJSONObject("sunrise")?.optString("time") ?: ""
                        val setT  = props.optJSONObject("sunset")?.optString("time") ?: ""
                        synchronized(sunByDate) { sunByDate[date] = parseIsoMs(riseT) to parseIsoMs(setT) }
                    } catch (_: Throwable) {} finally { c?.disconnect() }
                }
            }
            fetches.forEach { it.start() }
            // Each join waits at most 12 s, so the total wait is bounded by roughly 12 s per day
            // even if a request hangs.
            fetches.forEach { it.join(12_000L) }

            val hourly = JSONArray()
            val dailySymbols = mutableMapOf<String, String>()
            val dailySymbolBias = mutableMapOf<String, Int>()
            val dailyBuckets = mutableMapOf<String, MutableList<Triple<String, Double, Double>>>()
            for (i in 0 until tss.length()) {
                val entry = tss.optJSONObject(i) ?: continue
                val ts = entry.optString("time") ?: ""
                val data = entry.optJSONObject("data") ?: continue
                val instant = data.optJSONObject("instant")?.optJSONObject("details")
                val n1 = data.optJSONObject("next_1_hours")
                val n6 = data.optJSONObject("next_6_hours")
                // NaN marks a missing temperature; it is written as 0.0 in hourly but excluded
                // from the daily min and max.
                val temp   = instant?.optDouble("air_temperature", Double.NaN) ?: Double.NaN
                // Precipitation prefers the 1-hour window and falls back to the 6-hour one, so
                // later, coarser entries can carry a 6-hour amount.
                val precip = n1?.optJSONObject("details")?.optDouble("precipitation_amount", 0.0)
                             ?: n6?.optJSONObject("details")?.optDouble("precipitation_amount", 0.0)
                             ?: 0.0
                // The symbol falls back from the 1-hour to the 6-hour to the 12-hour summary,
                // taking the first non-empty one.
                val symbol = (n1?.optJSONObject("summary")?.optString("symbol_code") ?: "")
                            .ifEmpty { n6?.optJSONObject("summary")?.optString("symbol_code") ?: "" }
                            .ifEmpty  { data.optJSONObject("next_12_hours")?.optJSONObject("summary")?.optString("symbol_code") ?: "" }
                hourly.put(JSONObject().apply {
                    put("ts", ts); put("temp", if (temp.isNaN()) 0.0 else temp)
                    put("precip", precip); put("symbol", symbol)
                })
                // Buckets are keyed by the first 10 characters of the UTC timestamp, so days split
                // at UTC midnight, not local midnight.
                val date = ts.take(10)
                dailyBuckets.getOrPut(date) { mutableListOf() }.add(Triple(ts, temp, precip))
                if (symbol.isNotEmpty()) {
                    val hourOfDay = try { ts.substring(11, 13).toInt() } catch (_: Throwable) { 0 }
                    val afternoonBias = kotlin.math.abs(hourOfDay - 12)
                    val existingBias = dailySymbolBias[date] ?: Int.MAX_VALUE
                    if (dailySymbols[date] == null || afternoonBias < existingBias) {
                        dailySymbols[date] = symbol
                        dailySymbolBias[date] = afternoonBias
                    }
                }
            }
            val daily = JSONArray()
            // ISO dates sort lexically in date order; at most 10 days are kept.
            val sortedDates = dailyBuckets.keys.sorted().take(10)
            for (date in sortedDates) {
                val bucket = dailyBuckets[date] ?: continue
                val temps = bucket.map { it.second }.filter { !it.isNaN() }
                val precip = bucket.sumOf { it.third }
                val sun = sunByDate[date]
                daily.put(JSONObject().apply {
                    put("date", date)
                    put("tempMin", temps.minOrNull() ?: 0.0)
                    put("tempMax", temps.maxOrNull() ?: 0.0)
                    // Rounds the daily sum to one decimal, e.g. 2.34 becomes 2.3.
                    put("precip",  Math.round(precip * 10.0) / 10.0)
                    put("symbol",  dailySymbols[date] ?: "")
                    // Sunrise and sunset are only written when that day's fetch succeeded, so
                    // readers must handle their absence.
                    if (sun != null) {
                        put("sunrise", java.time.Instant.ofEpochMilli(sun.first).toString())
                        put("sunset",  java.time.Instant.ofEpochMilli(sun.second).toString())
                    }
                })
            }
            JSONObject().apply { put("hourly", hourly); put("daily", daily) }
        } catch (e: Throwable) {
            Log.d(TAG, "PhoneDataPublisher: yr.no fetch/parse failed ${e.message}")
            null
        }
    }

    // ─── yr.no / met.no weather and sport logo constants ───
    private const val MAX_TEAM_LOGO_DIM = 128
    // The system property watchfrenzy.weatherURL points the forecast host elsewhere (the backend
    // replacement in stubs/).
    private val MET_BASE get() = System.getProperty("watchfrenzy.weatherURL") ?: "https://api.met.no"
    private val FORECAST_URL_BASE get() = "$MET_BASE/weatherapi/locationforecast/2.0/compact"
    private val SUNRISE_URL_BASE get() = "$MET_BASE/weatherapi/sunrise/3.0/sun"
    private const val MET_USER_AGENT = "WatchMaker/1.0 (+https://app.example)"
    private const val SUNRISE_DAYS = 5
}
