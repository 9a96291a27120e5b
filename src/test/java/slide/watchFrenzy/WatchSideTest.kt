/*
 * Robolectric tests of the watch app: the home screen's rows, the tap-action app picker, the face
 * activity's battery, tick and dimming handling, camera frame relay, and accessory messages
 * through SapService. freshProcess clears the static fields in SlideUtil, Globals, StandInWatch
 * and AccessoryLink before each test, so nothing carries over from the previous one. Most steps
 * end with idle, so that work a click, broadcast or receiver posts to the main looper runs before
 * the assertions.
 */
package slide.watchFrenzy

import accessory.AccessoryLink
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wearable.StandInWatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The watch side's jobs; all in one class, as the face engine's library loads into one sandbox. */
@RunWith(RobolectricTestRunner::class)
class WatchSideTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Declared as a getter, so each read fetches the prefs of the current test's application.
     */
    private val prefs get() = app.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    @Before
    fun freshProcess() {
        SlideUtil.m_context = null
        SlideUtil.mGLView = null
        Globals.IconsFolder = null
        StandInWatch.reset()
        AccessoryLink.received.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun watchHomeRowsMessageThePhoneAndOpenScreens() {
        val home = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
        // Special and Browse only message the phone and show a toast; Settings and Faces open
        // watch screens.
        home.findViewById<android.view.View>(R.id.m_llSpecial).performClick()
        home.findViewById<android.view.View>(R.id.m_llBrowseMore).performClick()
        idle()
        // The two rows send their paths in the order they were clicked.
        assertEquals(listOf("from_watch_special", "from_watch_browse"), StandInWatch.messages.map { it.path })
        assertEquals("Continue on phone", ShadowToast.getTextOfLatestToast())

        home.findViewById<android.view.View>(R.id.m_llSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<android.view.View>(R.id.m_llFaces).performClick()
        assertEquals(WearActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickingAnAppSavesItsIconAndHandsItToTheFace() {
        val picker = Robolectric.buildActivity(TapActionActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.m_recyclerView)
        // The fixed widgets and actions come first, then the launchable apps: this app's start.
        list.scrollToPosition(12)
        // measure and layout are called by hand so the list binds its view holders; without them,
        // no holder exists at position 12.
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(12)!!.itemView.performClick()
        idle()

        // The saved choice is a w_app: entry whose tail joins the package, the activity and the
        // icon number with backticks. Icon number 1 matches icon1.png below.
        val picked = prefs.getString("widget_new_selected", null)!!
        assertTrue(picked, picked.startsWith("w_app:"))
        assertTrue(picked, picked.endsWith("`slide.watchFrenzy`slide.watchFrenzy.nativeshell.NativeShellActivity`1"))
        assertTrue(File(Globals.IconsFolder, "icon1.png").length() > 0)
        // After icon1 is written, last_icon_no reads 2.
        assertEquals(2, prefs.getInt("last_icon_no", 0))
        // The pattern means no delay and then 20 ms of vibration.
        assertArrayEquals(longArrayOf(0, 20), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun faceKeepsBatteryTagsWakesOnTheMinuteAndDimsWhilePaused() {
        val face = Robolectric.buildActivity(WearActivity::class.java).setup()
        // Level 45 out of scale 50 gives 90%. Temperature 305 is in tenths of a degree, so 30.5 °C
        // rounds to 31, and 30.5 × 9 / 5 + 32 = 86.9 rounds to 87 °F.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        assertEquals(listOf("90", "90%", "31", "87", "31°C", "87°F", "Charging"),
            listOf("tag_bl", "tag_blp", "tag_btc", "tag_btf", "tag_btcd", "tag_btfd", "tag_bc").map { prefs.getString(it, null) })
        // A single ACTION_TIME_TICK must take the wake lock exactly once.
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock() as PowerManager.WakeLock).timesHeld)

        val window = face.get().window
        // Pausing sets Globals.IsDimmed and brightness 0.1. Resuming clears both, and brightness
        // -1 hands control back to the system setting.
        face.pause()
        assertTrue(Globals.IsDimmed)
        assertEquals(0.1f, window.attributes.screenBrightness)
        face.resume()
        assertEquals(false, Globals.IsDimmed)
        assertEquals(-1f, window.attributes.screenBrightness)
    }

    @Test
    fun cameraFramesGoOnToTheWatchButNotWhileASendIsUnanswered() {
        // The test sets NeedsCameraWear and sets up the wearable link before it feeds any frames.
        CameraManager.NeedsCameraWear = true
        WatchManager.WearableInit(app)
        val receiver = WatchCamResponse()
        // Each frame is a one-byte array holding n, so the recorded messages show which frames
        // went out.
        val frame = { n: Int -> receiver.onReceive(app, Intent().putExtra("frame", byteArrayOf(n.toByte()))) }
        // Frame 0 takes up any skip the passing seconds added since the receiver's class loaded.
        frame(0)
        idle()
        // Frame 2 arrives while frame 1's send is still unanswered, so it is dropped. After idle,
        // frame 3 goes through, leaving 1 and 3 as the only frames recorded.
        frame(1)
        frame(2)
        idle()
        frame(3)
        idle()
        // Frame 0 is filtered out, because whether it was sent depends on timing.
        assertEquals(listOf(1, 3), StandInWatch.messages.map { it.data!![0].toInt() }.filter { it > 0 })
    }

    @Test
    fun accessoryMessagesGoThroughTheServiceOnceBound() {
        SlideUtil.m_context = app
        val service = Robolectric.buildService(SapService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SapService::class.java), service.onBind(null))
        // A message sent before the bind completes is not delivered. One sent after idle is
        // delivered, and after OnDestroy nothing more arrives.
        SapManager.SendMessage("before the bind")
        idle()
        SapManager.SendMessage("hello")
        SapManager.OnDestroy(app)
        SapManager.SendMessage("after the close")
        assertEquals(listOf("hello"), AccessoryLink.received)
    }
}
