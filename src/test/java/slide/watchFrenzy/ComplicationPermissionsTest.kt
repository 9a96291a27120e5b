/*
 * Runs NativeShellActivity from an intent with request_location_permission set and checks both
 * answers to the coarse-location prompt it raises. Before each test, start resets the server, app
 * start-up, StandInWatch's store and the chosen watch, and sets a location fix on the fused
 * client; stop clears that fix. A grant must publish the fix's latitude to the watch's location
 * item and store location_permanently_denied as false. A denial must publish nothing, and the next
 * ask must show "Permission blocked".
 */
package slide.watchFrenzy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wearable.StandInWatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import slide.watchFrenzy.nativeshell.NativeShellActivity
import slide.watchFrenzy.nativeshell.chooseWatch
import slide.watchFrenzy.nativeshell.shows
import watchfrenzy.host.Phone
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

/**
 * Fixes the screen at 411×891 dp, xxhdpi, and uses native graphics so the activity's Compose UI is
 * laid out and drawn.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComplicationPermissionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The grant test expects this client's fix to reach the watch.
     */
    private val client = LocationServices.getFusedLocationProviderClient(app)

    /** A face's complication asks for the location, a fix on hand. */
    private fun ask() = Intent(app, NativeShellActivity::class.java).putExtra("request_location_permission", true)

    @Before fun start() {
        StubServer.start()
        Screen.appStarts()
        StandInWatch.reset()
        chooseWatch()
        // The grant test reads this latitude back from the watch's location item and expects
        // exactly 48.2, to within 1e-9.
        client.setMockLocation(Location("test").apply { latitude = 48.2; longitude = 16.4 })
    }

    @After fun stop() {
        // Clearing the fix keeps it from carrying over into other tests that use the app's client.
        client.setMockLocation(null)
    }

    @Test
    fun aFaceAsksForLocationAndAGrantPublishesIt() {
        val activity = Screen.start(NativeShellActivity::class.java, ask()).get()
        Screen.settle(500, activity)
        // lastRequestedPermission holds the request code and permissions of the activity's latest
        // permission request; only coarse location is expected, with no fine location.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions)

        // The person allows it: the answer reaches the activity as Android hands it back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Passes back the request's own code and permissions, so the activity receives the answer
        // to the request it made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Screen.settle(500, activity)
        assertEquals(48.2, StandInWatch.dataItems["/lorriza/data/location"]!!.get<Double>("lat")!!, 1e-9)
        // The default here is true, so this passes only if the grant stored false under
        // location_permanently_denied.
        assertFalse(app.getSharedPreferences("watchmaker", Context.MODE_PRIVATE).getBoolean("location_permanently_denied", true))
    }

    @Test
    fun aDeniedLocationRequestPublishesNothingAndTheNextAskPointsToSettings() {
        val activity = Screen.start(NativeShellActivity::class.java, ask()).get()
        Screen.settle(500, activity)
        // The pending request is answered with a denial.
        Phone.allow = false
        Phone.answer(activity)
        Screen.settle(500, activity)
        // A null entry means no location item was written at all.
        assertNull(StandInWatch.dataItems["/lorriza/data/location"])

        // The system shows no prompt any more: the next face that asks is sent to Settings.
        shows(Screen.start(NativeShellActivity::class.java, ask()).get(), "Permission blocked")
    }
}
