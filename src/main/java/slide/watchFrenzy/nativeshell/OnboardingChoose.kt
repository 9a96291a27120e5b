package slide.watchFrenzy.nativeshell

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * The onboarding's choice ([OnboardingFlowChoose]): [choice] is the id of the picked watch, which is saved
 * and reported to the backend; any other choice (skip) marks first run handled with no watch. Then the
 * notification permission is asked once where the system needs it, and the flow ends.
 */
internal fun onboardingFlowChoose(
    activity: NativeShellActivity,
    devices: MutableState<List<OnboardDevice>>,
    onDone: () -> Unit,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    choice: String,
) {
    // Skip's "" matches no device, so it lands in the else branch.
    val device = devices.value.firstOrNull { it.id == choice }
    if (device != null) {
        Onboarding.selectDevice(activity, device.id, device.name)
        // Bumped only when a watch is picked.
        DeviceSelection.version++
    } else {
        Onboarding.markDone(activity)
    }
    // The runtime notification permission exists only from Android 13; older systems get no
    // prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    // Called at once, without waiting for the permission answer.
    onDone()
}
