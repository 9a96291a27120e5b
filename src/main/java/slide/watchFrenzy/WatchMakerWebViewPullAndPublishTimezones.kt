/*
 * Starts a coroutine in the caller's scope that passes three timezone strings, in order, to
 * PhoneDataPublisher.publishTimezones.
 */
package slide.watchFrenzy

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Publishes the pulled timezones to the watch.
 */
internal fun CoroutineScope.pullAndPublishTimezones(
    ctx: Context?,
    tz1: String,
    tz2: String,
    tz3: String
) {
    // Returns at once, without waiting for the publish to finish.
    launch {
        // A null ctx fails here inside the coroutine, not at the call.
        PhoneDataPublisher.publishTimezones(ctx!!, tz1, tz2, tz3)
    }
}
