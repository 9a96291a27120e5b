// Tasker's part, played by the host (not the app's code): fires a configured plug-in action the way
// Tasker does - the FIRE_SETTING broadcast with the bundle the config screen returned and a completion
// intent - lets Android start the library's action service, and returns what the action reported back.
package watchfrenzy.host

import android.content.Context
import android.content.Intent
import com.joaomgcd.taskerpluginlibrary.action.BroadcastReceiverAction
import com.joaomgcd.taskerpluginlibrary.action.IntentServiceAction
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TaskerHost {
    private const val COMPLETE = "watchfrenzy.host.TASKER_ACTION_COMPLETE"

    /** Fires the action configured by [config] (a config screen's result); the completion intent,
     *  with the result code and the %err / %errmsg variables, or null when the action reported nothing. */
    fun fire(context: Context, config: Intent, settleMs: Long = 1500): Intent? {
        val fire = Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .setClass(context, BroadcastReceiverAction::class.java)
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                config.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
            .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT", Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME))
        context.sendBroadcast(fire)
        Screen.settle(200)
        val app = shadowOf(context.applicationContext as android.app.Application)
        // The receiver hands the work to the library's service; Android would start it.
        generateSequence { app.nextStartedService }.filter { it.component?.className == IntentServiceAction::class.java.name }
            .forEach { Robolectric.buildService(IntentServiceAction::class.java, it).create().startCommand(0, 1) }
        Screen.settle(settleMs)
        return app.broadcastIntents.lastOrNull { it.action == COMPLETE }
    }
}
