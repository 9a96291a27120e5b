/*
 * Walks a first run from a fresh start: the splash, Welcome, the sign-in screen left with back,
 * and then either the paired-watch match or the watch grid. The outcome is read from the
 * watchmaker SharedPreferences, where a matched watch is stored under device. The first test also
 * counts the alarms scheduled once the notification permission is granted.
 */
package slide.watchFrenzy.nativeshell

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.Screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same file and key that chooseWatch writes, so a device stored here is what lets later starts
     * open on Home.
     */
    private val prefs = app.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    @Before fun start() = startShellApp()

    @Test
    fun aFirstRunMatchesThePairedWatchAndStoresItThenOpensHome() {
        // This system property supplies the paired watch's name. It is cleared in finally, so
        // other tests run with no paired watch.
        System.setProperty("watchfrenzy.watchName", "Round Sport 46mm")
        try {
            // With waitOutSplash false the start returns while the splash is still up, so the next
            // check can see WATCHMAKER before Welcome appears.
            val activity = Screen.start(NativeShellActivity::class.java, waitOutSplash = false).get()
            Screen.settle(300, activity)
            assertTrue(Screen.find("WATCHMAKER") != null && Screen.find("Welcome") == null)
            Screen.waitOutSplash(activity)
            shows(activity, "Welcome")
            Screen.tap("Get Started")
            shows(activity, "Continue with Google")
            // Backing out of the sign-in screen carries onboarding on to the watch step rather
            // than leaving it.
            Screen.back()
            shows(activity, "Is this your watch?")
            Screen.tap("That's My Watch")
            shows(activity, "Trending this week")
            assertEquals("round_sport_46", prefs.getString("device", null))

            // The notification prompt; a grant schedules the onboarding notifications.
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
            // Feeds a grant back to the activity as the system would; ten alarms are expected
            // afterwards.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(10, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        } finally {
            System.clearProperty("watchfrenzy.watchName")
        }
    }

    @Test
    fun anUnmatchedWatchOpensTheGridWhoseSkipEndsTheFirstRun() {
        val activity = Screen.start(NativeShellActivity::class.java).get()
        shows(activity, "Welcome")
        Screen.tap("Get Started")
        shows(activity, "Continue with Google")
        Screen.back()
        shows(activity, "Select Your Watch")
        Screen.tap("Skip")
        shows(activity, "Trending this week")
        // Skip stores no device, yet Onboarding.needed turns false, so the first run counts as
        // finished.
        assertNull(prefs.getString("device", null))
        assertFalse(Onboarding.needed(app))
    }
}
