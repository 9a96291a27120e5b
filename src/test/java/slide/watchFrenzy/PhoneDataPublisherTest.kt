/*
 * Checks what PhoneDataPublisher, the weather worker and SportPick write into
 * StandInWatch.dataItems, which is reset before each test. Tasker slots, the temperature unit,
 * time zones and battery each get their own item, and each test reads one field back. The weather
 * test first runs the worker directly and expects no item. It then has the watch send
 * weather_keepalive, schedules the refresh work and waits for the forecast. The sport test picks
 * today's live fixture for its away team and checks the published names, scores, image and
 * messaging topic.
 */
package slide.watchFrenzy

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wearable.StandInWatch
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import slide.watchFrenzy.nativeshell.SportPick
import watchfrenzy.host.Phone
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class PhoneDataPublisherTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Before fun reset() = StandInWatch.reset()

    @Test
    fun taskerSlotIsPublishedWithTheOthersAndOutOfRangeIsDropped() = runBlocking {
        PhoneDataPublisher.publishTaskerSlot(ctx, 2, "rain")
        PhoneDataPublisher.publishTaskerSlot(ctx, 4, "snow")
        // Slots are numbered from 1 over three places: slot 2 lands at index 1, and slot 4 is out
        // of range, so the array stays three long with only "rain".
        assertArrayEquals(arrayOf("", "rain", ""), StandInWatch.dataItems["/lorriza/data/tasker"]!!.get<Array<String>>("slots"))
    }

    @Test
    fun temperatureUnitIsUpperCasedAndOthersIgnored() = runBlocking {
        PhoneDataPublisher.publishTemperatureUnit(ctx, "k")
        // "k" is not a unit that is kept, so no item exists yet; "f" is then stored as "F".
        assertNull(StandInWatch.dataItems["/lorriza/data/temperature_unit"])
        PhoneDataPublisher.publishTemperatureUnit(ctx, "f")
        assertEquals("F", StandInWatch.dataItems["/lorriza/data/temperature_unit"]!!.get<String>("unit"))
    }

    @Test
    fun timezonesKeepTheirSlots() = runBlocking {
        PhoneDataPublisher.publishTimezones(ctx, "Europe/Oslo", null, "Asia/Tokyo")
        // The null zone keeps its place as an empty string, so "Asia/Tokyo" stays at index 2.
        assertArrayEquals(arrayOf("Europe/Oslo", "", "Asia/Tokyo"), StandInWatch.dataItems["/lorriza/data/timezones"]!!.get<Array<String>>("zones"))
    }

    @Test
    fun batteryIsPublishedAsPercent() = runBlocking {
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        PhoneDataPublisher.publishBattery(ctx)
        val item = StandInWatch.dataItems["/lorriza/data/battery"]!!
        // With a scale of 100 the percent equals the level, 57.
        assertEquals(57, item.get<Int>("pct"))
        assertTrue(item.get<Boolean>("charging")!!)
    }

    /** The weather worker as WorkManager builds it, with the default configuration's executors. */
    private fun weatherWorker() = Configuration.Builder().build().let { c ->
        WeatherRefreshWorker(ctx, WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, c.executor, Dispatchers.Default, WorkManagerTaskExecutor(c.taskExecutor),
            c.workerFactory, { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }))
    }

    @Test
    fun theScheduledWorkerPublishesTheForecastWithSunTimesOnceTheWatchAsks() = runBlocking {
        StubServer.reset()
        // What the process runs at its start: WorkManager's set-up, on the phone's network.
        Screen.appStarts()
        // A granted permission and a fix let the worker obtain a position.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        client.setMockLocation(Location("test").apply { latitude = 59.91; longitude = 10.75 })
        try {
            // Before the watch has asked, the worker still returns success but must not publish a
            // weather item.
            assertEquals(ListenableWorker.Result.success(), weatherWorker().doWork())
            assertNull(StandInWatch.dataItems["/lorriza/data/weather"])
            // After the watch sends weather_keepalive, the scheduled work is expected to publish,
            // and settle waits until the item appears.
            Phone.watchSends("weather_keepalive")
            DataRefreshScheduler.scheduleAll(ctx)
            settle { StandInWatch.dataItems["/lorriza/data/weather"] != null }
        } finally {
            // Cleared in finally, so the fix is removed even when an assertion or the wait fails.
            client.setMockLocation(null)
        }
        val item = StandInWatch.dataItems["/lorriza/data/weather"]!!
        // The expected times are today's UTC date at fixed +01:00 clock times, compared as epoch
        // milliseconds; index 0 of each daily array is checked.
        val day = LocalDate.now(ZoneOffset.UTC)
        assertEquals(Instant.parse("${day}T08:31:00+01:00").toEpochMilli(), item.get<LongArray>("sunrise_daily")!![0])
        assertEquals(Instant.parse("${day}T16:02:00+01:00").toEpochMilli(), item.get<LongArray>("sunset_daily")!![0])
        // 24 hourly temperatures must be present, and the first must be exactly -6 (delta 0).
        assertEquals(24, item.get<FloatArray>("temp_hourly")!!.size)
        assertEquals(-6f, item.get<FloatArray>("temp_hourly")!![0], 0f)
        assertEquals("snow", item.get<Array<String>>("symbol_daily")!![0])
    }

    @Test
    fun pickingTodaysFixturePublishesItFromTheFavouritesSide() = runBlocking {
        StubServer.reset()
        SportSignal.markFresh(ctx)
        // The first element of today()'s result is a list of fixtures, and the first one with
        // status "live" is taken.
        val live = SportPick.today()!!.first.first { it.getString("status") == "live" }
        // The away team's id is passed as the pick, so fav, favScore and the image must come from
        // the away side.
        assertTrue(SportPick.pick(ctx, live.getLong("id"), live.getJSONObject("away").getLong("id")))
        val item = StandInWatch.dataItems["/lorriza/data/sport"]!!
        assertEquals(listOf("Hill United", "Harbour FC", 0, 1, 1, "63'"), listOf("fav", "opp", "favScore", "oppScore", "state", "clock").map { item.get<Any>(it) })
        assertTrue(item.get<ByteArray>("favImageBytes")!!.isNotEmpty())
        // The pick must also add a messaging topic named after the fixture id.
        assertTrue("sport_fixture_${live.getLong("id")}" in FirebaseMessaging.getInstance().topics)
    }
}
