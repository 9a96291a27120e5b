package slide.watchFrenzy.nativeshell

import android.content.Context
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/**
 * Single-shot probe: asks the Wear Data Layer which nodes are connected and
 * returns the display name of the first nearby one, or null. Doesn't install
 * any listener.
 */
suspend fun detectNodeName(context: Context): String? {
    // Log the whole node list, then pick the nearby one; failures are logged and yield null.
    return runCatching {
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        android.util.Log.d("Onboarding", "detect: nodes=${nodes.map { "${it.displayName} nearby=${it.isNearby}" }}")
        // Only nearby nodes count. An empty list, or one with no nearby node, yields null even
        // when other nodes are connected.
        nodes.firstOrNull { it.isNearby }?.displayName
    }.onFailure { android.util.Log.w("Onboarding", "detect: nodes failed", it) }
        .getOrNull()
}
