package slide.watchFrenzy

import android.content.Context

/**
 * The watch's `weather_keepalive`: while a face that shows weather is on the watch, it sends one
 * now and then. The signal counts as fresh for [FRESH_MS] after the last one, and only then is
 * weather fetched and published.
 */
object WeatherSignal {

    private const val KEY = "weather_signal_ms"
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms. SportSignal uses this value too.
     */
    internal const val FRESH_MS = 60 * 60 * 1000L

    fun markFresh(context: Context) {
        context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
            .edit().putLong(KEY, System.currentTimeMillis()).apply()
    }

    /**
     * A signal never marked reads as 0, so it stays stale until the first keepalive.
     */
    fun isFresh(context: Context): Boolean =
        System.currentTimeMillis() - context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
            .getLong(KEY, 0L) < FRESH_MS
}
