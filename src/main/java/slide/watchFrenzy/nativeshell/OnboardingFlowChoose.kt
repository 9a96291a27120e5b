package slide.watchFrenzy.nativeshell

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Reference to [onboardingFlowChoose], bound to the flow's activity, device state, completion callback and launcher. */
class OnboardingFlowChoose(
    private val activity: NativeShellActivity,
    private val devices: MutableState<List<OnboardDevice>>,
    private val onDone: () -> Unit,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
) : (String) -> Unit {
    /**
     * The choice string goes through as given, together with the same bound activity, device
     * state, callback and launcher.
     */
    override fun invoke(choice: String) {
        onboardingFlowChoose(activity, devices, onDone, notifications, choice)
    }
}
