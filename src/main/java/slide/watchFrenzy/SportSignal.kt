package slide.watchFrenzy

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The watch's `sport_keepalive`: fresh for [WeatherSignal.FRESH_MS] after the last one. While it is
 * fresh the phone follows the picked fixture's topic (`sport_fixture_<id>`); once stale it stops.
 */
object SportSignal {

    private const val KEY = "sport_signal_ms"

    private fun prefs(c: Context) = c.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    fun markFresh(context: Context) {
        prefs(context).edit().putLong(KEY, System.currentTimeMillis()).apply()
        // Reconciles at once, so fixture updates start with the first keepalive.
        reconcileSubscription(context)
    }

    /**
     * A signal never marked reads as 0, so it is stale until the first keepalive.
     */
    fun isFresh(context: Context): Boolean =
        System.currentTimeMillis() - prefs(context).getLong(KEY, 0L) < WeatherSignal.FRESH_MS

    /** Subscribes to the picked fixture's topic while the signal is fresh, else unsubscribes. */
    fun reconcileSubscription(context: Context) {
        // With no picked fixture there is no topic to join or leave.
        val fixture = prefs(context).getString("sport_fixture_id", null)?.takeIf { it.isNotBlank() } ?: return
        val fcm = FirebaseMessaging.getInstance()
        if (isFresh(context)) fcm.subscribeToTopic("sport_fixture_$fixture")
        else fcm.unsubscribeFromTopic("sport_fixture_$fixture")
    }
}
