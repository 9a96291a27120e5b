/*
 * Robolectric tests of the Tasker action that switches the watch face. A config is made in one of
 * two ways: by the config activity, opened with Tasker's edit-setting intent and saved, or by hand
 * in fireWith. TaskerHost.fire then runs the config and returns an intent whose variables bundle
 * holds %err on failure. What reaches the watch is read from StandInWatch.dataItems under
 * /lorriza/watchface.
 */
package slide.watchFrenzy.tasker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.wearable.StandInWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer
import watchfrenzy.host.TaskerHost

@RunWith(RobolectricTestRunner::class)
class TaskerChangeWatchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // These are reset before each test, so a data item left by another test can't pass or fail
        // these checks.
        StubServer.start()
        StubServer.reset()
        StandInWatch.reset()
    }

    private fun Intent.variables(): Bundle? = getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES")

    /**
     * Builds the bundle the config screen would save, naming the runner and input classes, but
     * with any watchId, including a blank or null one.
     */
    private fun fireWith(watchId: String?) = TaskerHost.fire(app, Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
        Bundle().apply {
            putString("net.dinglisch.android.tasker.extras.ACTION_RUNNER_CLASS", TaskerChangeWatchRunner::class.java.name)
            putString("net.dinglisch.android.tasker.extras.ACTION_INPUT_CLASS", TaskerChangeWatchInput::class.java.name)
            putString("watchId", watchId)
        }))!!

    @Test
    fun pickedRecentFaceIsSentToTheWatchWhenTaskerFires() {
        TaskerRecentsStore.record(app, "wf102", "Midnight Chrono")
        val activity = Robolectric.buildActivity(TaskerChangeWatchActivity::class.java,
            Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get()
        // The face recorded above is the one the saved config names, as the blurb check shows.
        Screen.settle(500)
        Screen.tap("Save")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val config = shadowOf(activity).resultIntent
        assertTrue(config.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB")!!.contains("Switch watch face: Midnight Chrono"))

        val done = TaskerHost.fire(app, config)!!
        assertNull(done.variables()?.getString("%err"))
        val sent = StandInWatch.dataItems["/lorriza/watchface"]!!
        assertEquals("wf102", sent.get<String>("id"))
        assertEquals("Midnight Chrono", sent.get<String>("name"))
    }

    @Test
    fun missingIdAndUnknownFaceFailWithTheirCodes() {
        // A blank id gives code 1 and an unknown id gives code 2; neither publishes anything to
        // the watch.
        assertEquals("1", fireWith(" ").variables()!!.getString("%err"))
        assertEquals("2", fireWith("no-such-face").variables()!!.getString("%err"))
        assertNull(StandInWatch.dataItems["/lorriza/watchface"])
    }
}
