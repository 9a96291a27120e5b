/*
 * Sends a sticky battery broadcast, then parses the JSON that NativeContextBuilder.buildJson
 * returns. The level must be scaled to a percentage, a full status must count as charging, and
 * calendar must be null when not permitted. A zero scale must leave out the battery object.
 */
package slide.watchFrenzy

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeContextBuilderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Sticky, so the battery state stays available to anything that registers for
     * ACTION_BATTERY_CHANGED after it was sent.
     */
    private fun battery(level: Int, scale: Int, status: Int) = ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
    )

    @Test
    fun snapshotScalesBatteryAndLeavesOutWhatIsNotPermitted() {
        battery(45, 50, BatteryManager.BATTERY_STATUS_FULL)
        val json = JSONObject(NativeContextBuilder.buildJson(ctx))
        assertEquals("android", json.getString("platform"))
        // Level 45 on a scale of 50 gives 45 × 100 / 50 = 90.
        assertEquals(90, json.getJSONObject("battery").getInt("level"))
        assertTrue(json.getJSONObject("battery").getBoolean("charging"))
        assertTrue(json.isNull("calendar"))
    }

    @Test
    fun batteryWithoutScaleIsLeftOut() {
        // A zero scale gives no percentage, so the battery key must be absent rather than present
        // with a bad value.
        battery(45, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(JSONObject(NativeContextBuilder.buildJson(ctx)).has("battery"))
    }
}
