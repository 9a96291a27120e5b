package slide.watchFrenzy

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager job that publishes weather to the watch only while the watch's
 * `weather_keepalive` signal is fresh; otherwise the fetch is skipped.
 */
class WeatherRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A stale signal still returns success so WorkManager does not retry; the next scheduled
        // run checks again.
        if (!WeatherSignal.isFresh(applicationContext)) {
            Log.d("dd", "WeatherRefreshWorker: signal stale, skipping fetch")
            return Result.success()
        }
        Log.d("dd", "WeatherRefreshWorker: signal fresh, publishing weather")
        PhoneDataPublisher.publishWeatherIfAvailable(applicationContext)
        return Result.success()
    }
}
