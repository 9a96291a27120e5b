/*
 * Schedules a fixed series of ten onboarding notifications through AlarmManager and posts each one
 * when its alarm fires. The companion's schedule creates the "local" channel on Android O and
 * later, then sets one broadcast alarm per entry carrying title, body and index as extras.
 * onReceive reads those extras back and builds a notification on that same channel, which opens
 * NativeShellActivity when tapped. The channel id and the extra keys must stay identical in both
 * halves.
 */
package slide.watchFrenzy

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import slide.watchFrenzy.nativeshell.NativeShellActivity

/**
 * Receives AlarmManager alarms and posts local notifications.
 */
class LocalNotificationReceiver : BroadcastReceiver() {

    companion object {
        /** Schedule 10 onboarding notifications. [test]=true uses 10-second gaps for testing. */
        fun schedule(context: Context, test: Boolean) {
            // Pairs a delay in hours with the text shown; the hours are ignored in test mode.
            data class Notif(val hours: Int, val title: String, val body: String)

            // Notification channels exist only from API 26, so older devices skip this and post
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mgr = context.getSystemService(NotificationManager::class.java)
                if (mgr != null) {
                    mgr.createNotificationChannel(
                        NotificationChannel("local", "Onboarding", NotificationManager.IMPORTANCE_DEFAULT)
                    )
                }
            }

            val notifs = listOf(
                Notif(1, "🎁 Free watch faces to get started!", "Pick your first watch face from thousands of designs."),
                Notif(24, "🔥 Trending watch faces today", "See the most popular faces other users are installing."),
                Notif(48, "🎉 Special offer on unlimited faces!", "Get our best deal on the full WatchMaker collection."),
                Notif(72, "Make your watch truly yours", "Change colours, hands and widgets in seconds."),
                Notif(96, "New watch faces just dropped", "Check out the latest community designs."),
                Notif(120, "Your watch can do more", "Add weather, steps and battery info to your face."),
                Notif(168, "Ready for unlimited watch faces?", "Unlock the full WatchMaker collection."),
                Notif(216, "Thousands of new designs", "Discover something new for your watch today."),
                Notif(264, "Try a new look today", "Switch your watch face in seconds."),
                Notif(336, "Your watch deserves an upgrade", "Explore thousands of watch faces anytime."),
            )

            val alarmMgr = context.getSystemService(AlarmManager::class.java)

            for ((index, n) in notifs.withIndex()) {
                // Test mode spaces alarms by position: index 0 fires after 10 s and index 9 after
                // 100 s. Otherwise hours become milliseconds, e.g. 24 × 3,600,000 = 86,400,000 ms.
                val delayMs = if (test) (index + 1) * 10_000L else n.hours * 3_600_000L
                
                val intent = Intent(context, LocalNotificationReceiver::class.java).apply {
                    putExtra("title", n.title)
                    putExtra("body", n.body)
                    putExtra("id", index)
                }
                // Using the index as request code gives each entry its own PendingIntent. On a
                // second call, FLAG_UPDATE_CURRENT refreshes the extras of the matching one, and
                // setting an alarm for an equal PendingIntent replaces the earlier alarm rather
                // than adding a duplicate.
                val pi = PendingIntent.getBroadcast(context, index, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // RTC_WAKEUP counts from wall-clock time and wakes the device, and this call may
                // fire during Doze. Delivery is inexact, so it can drift from the computed time.
                alarmMgr.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMs,
                    pi
                )
            }
            Log.d("Notifications", "Scheduled ${notifs.size} local notifications (test=$test)")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast missing either text extra is dropped without posting anything.
        val title = intent.getStringExtra("title") ?: return
        val body = intent.getStringExtra("body") ?: return
        val id = intent.getIntExtra("id", 0)

        // Every notification uses request code 0 with the same extra-free launch intent, so they
        // all share one content PendingIntent.
        val launchIntent = Intent(context, NativeShellActivity::class.java)
        val pi = PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, "local")
            .setSmallIcon(R.drawable.icon_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        val mgr = context.getSystemService(NotificationManager::class.java)
        // Offsetting the index gives each entry its own id (index 0 → 1000, index 9 → 1009).
        // Different entries stack, while reposting the same entry replaces its earlier copy.
        mgr.notify(id + 1000, notification)
    }
}
