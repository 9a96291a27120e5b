package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import slide.watchFrenzy.InstallWatchSheet

/**
 * A device card's pick in the device grid ([DeviceSelectPickReference1] and its kin): saves [deviceId] as the
 * watch, marks it selected, then shows the install sheet, or just goes back outside a FragmentActivity.
 * An id that matches no loaded device saves nothing.
 */
internal fun pick(
    context: Context,
    onBack: () -> Unit,
    devices: MutableState<List<OnboardDevice>>,
    selected: MutableState<String>,
    deviceId: String,
) {
    val name = devices.value.firstOrNull { it.id == deviceId }?.name ?: return
    selected.value = deviceId
    Onboarding.selectDevice(context, deviceId, name, false)
    DeviceSelection.version++
    val activity = context as? FragmentActivity ?: return onBack()
    InstallWatchSheet.show(activity, "onboarding", onDone = onBack)
}
