package slide.watchFrenzy

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Publishes the three selected timezones to the watch.
 */
internal fun CoroutineScope.publishTimezones(ctx: Context?, t1: String, t2: String, t3: String) {
    // A null ctx throws inside the launched coroutine, not at the caller.
    launch {
        PhoneDataPublisher.publishTimezones(ctx!!, t1, t2, t3)
    }
}
