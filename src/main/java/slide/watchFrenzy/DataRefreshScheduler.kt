/*
 * Registers a 30-minute periodic weather refresh with WorkManager that runs only on a connected
 * network, and cancels any unique work queued under the health name.
 */
package slide.watchFrenzy

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DataRefreshScheduler {

    private const val WEATHER_WORK = "lorriza_weather_refresh"
    private const val HEALTH_WORK = "lorriza_health_refresh"
    /**
     * WorkManager's minimum periodic interval is 15 minutes, so 30 is honoured as given.
     */
    private const val INTERVAL_MIN = 30L

    fun scheduleAll(context: Context) {
        val wm = WorkManager.getInstance(context)

        // Periodic weather refresh, only when network is available
        val weatherRequest = PeriodicWorkRequest.Builder(WeatherRefreshWorker::class.java, INTERVAL_MIN, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build()

        // KEEP leaves an already enqueued weather job and its schedule untouched, so calling this
        // on every launch does not restart the period.
        wm.enqueueUniquePeriodicWork(WEATHER_WORK, ExistingPeriodicWorkPolicy.KEEP, weatherRequest)

        // Cancel any previously scheduled health refresh
        wm.cancelUniqueWork(HEALTH_WORK)

        Log.d("dd", "DataRefreshScheduler: scheduled weather worker")
    }
}
