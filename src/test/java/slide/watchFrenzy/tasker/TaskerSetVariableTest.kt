/*
 * Robolectric tests of the Tasker action that sets one of three text slots shown on the watch.
 * configure opens the config activity as Tasker does, fills it from an input, settles the screen,
 * taps SAVE and returns the result intent. TaskerHost.fire runs that config, and the slots reach
 * the watch as a string array under /lorriza/data/tasker.
 */
package slide.watchFrenzy.tasker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.wearable.StandInWatch
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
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
import watchfrenzy.host.TaskerHost

@RunWith(RobolectricTestRunner::class)
class TaskerSetVariableTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears StandInWatch before each test, so data items from another test don't count.
     */
    @Before
    fun watch() = StandInWatch.reset()

    /** The config screen, opened as Tasker opens it, set to [input] and saved: its result. */
    private fun configure(input: TaskerSetVariableInput): Intent {
        val activity = Robolectric.buildActivity(TaskerSetVariableActivity::class.java,
            Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get()
        activity.assignFromInput(TaskerInput(input))
        Screen.settle(300)
        Screen.tap("SAVE")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    private fun Intent.variables(): Bundle? = getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES")

    @Test
    fun savedSlotIsPublishedToTheWatchWhenTaskerFires() {
        val config = configure(TaskerSetVariableInput(2, "hello"))
        assertTrue(config.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB")!!.contains("Set {tasker2} = hello"))
        val done = TaskerHost.fire(app, config)!!
        assertNull(done.variables()?.getString("%err"))
        // Slot 2 is the array's second item, so slots count from 1; the other two are empty.
        assertEquals(listOf("", "hello", ""), StandInWatch.dataItems["/lorriza/data/tasker"]!!.get<Array<String>>("slots")!!.toList())
    }

    @Test
    fun slotOutsideOneToThreeFailsWithCodeOne() {
        // Takes a saved, valid bundle, changes only slot to 4, wraps it in a new intent and fires
        // it without the screen.
        val config = Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
            configure(TaskerSetVariableInput(2, "x")).getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!
                .apply { putInt("slot", 4) })
        val done = TaskerHost.fire(app, config)!!
        assertEquals("1", done.variables()!!.getString("%err"))
        assertNull(StandInWatch.dataItems["/lorriza/data/tasker"])
    }
}
