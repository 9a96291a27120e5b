/*
 * Holds a context, a back callback and two state holders, so that callers pass only a device id
 * and pick receives all five values.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DeviceSelectPickReference4(
    private val context: Context,
    private val onBack: () -> Unit,
    private val devices: MutableState<List<OnboardDevice>>,
    private val selected: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(deviceId: String) =
        pick(context, onBack, devices, selected, deviceId)
}
