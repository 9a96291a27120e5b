/*
 * Schedules local notifications and checks the alarms, then delivers one alarm's broadcast and
 * checks the notification it posts. There must be ten alarms, the first about 10 s after the call
 * and the last about 100 s after it. Only one notification, id 1001 on channel "local", may
 * result, and its tap must open NativeShellActivity.
 */
package slide.watchFrenzy

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import slide.watchFrenzy.nativeshell.NativeShellActivity

@RunWith(RobolectricTestRunner::class)
class LocalNotificationReceiverTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun scheduledAlarmsPostNotificationsThatOpenTheShell() {
        val before = System.currentTimeMillis()
        LocalNotificationReceiver.schedule(ctx, true)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }
        assertEquals(10, alarms.size)
        // Adding 500 before dividing by 1000 rounds to the nearest second; a trigger 10,320 ms
        // after before gives (10320 + 500) / 1000 = 10.
        assertEquals(10, ((alarms[0].triggerAtTime - before + 500) / 1000).toInt())
        assertEquals(100, ((alarms[9].triggerAtTime - before + 500) / 1000).toInt())

        // The alarm fires: its broadcast reaches the receiver, which posts the notification.
        val fired = shadowOf(alarms[1].operation).savedIntent
        LocalNotificationReceiver().onReceive(ctx, fired)
        // An intent with a title but no body must post nothing; the count of one below depends on
        // it.
        LocalNotificationReceiver().onReceive(ctx, Intent().putExtra("title", "no body"))
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("🔥 Trending watch faces today", shadowOf(n).contentTitle)
        assertEquals("local", n.channelId)
        assertEquals(NativeShellActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
