package slide.watchFrenzy

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Publishes the live sport data to the watch.
 */
internal fun CoroutineScope.setSportFixture(ctx: Context?) {
    // A null ctx fails inside the coroutine, not at this call.
    launch {
        PhoneDataPublisher.publishSport(ctx!!)
    }
}
