package slide.watchFrenzy

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sets the temperature unit for the weather complications on the watch.
 * Forwards the unit to the watch via PhoneDataPublisher.
 */
internal fun CoroutineScope.setTemperatureUnit(ctx: Context?, u: String) {
    // u is forwarded unchanged; a null ctx fails inside the coroutine, not here.
    launch {
        PhoneDataPublisher.publishTemperatureUnit(ctx!!, u)
    }
}
