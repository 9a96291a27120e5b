/*
 * Sends a one-off "incoming" notice to a single watch: it looks up connected nodes, prefers a
 * nearby one, otherwise takes the first, and sends the watch id and name joined by "|". Nothing is
 * returned, retried or queued; every failure is only logged.
 */
package slide.watchFrenzy

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Wearable

/**
 * Fire-and-forget notifier to the watch.
 *
 * Fully best-effort: if no node is connected or the send fails, we log and move on.
 */
object WearPing {

    private const val TAG = "WearPing"
    private const val PATH_INCOMING = "request_watch>incoming"

    fun sendIncomingPing(context: Context, watchId: String, watchName: String = "") {
        // With the default name the payload is the id followed by a bare "|".
        val payload = "$watchId|$watchName".toByteArray()
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { nodes ->
                val node = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull()
                // An empty node list ends the call silently.
                if (node == null) {
                    Log.d(TAG, "no connected nodes")
                    return@addOnSuccessListener
                }
                Wearable.getMessageClient(context)
                    .sendMessage(node.id, PATH_INCOMING, payload)
                    .addOnSuccessListener {
                        Log.d(TAG, "incoming ping delivered to ${node.displayName}")
                    }
                    .addOnFailureListener { e ->
                        Log.d(TAG, "incoming ping send failed: ${e.message}")
                    }
            }
            .addOnFailureListener { e ->
                Log.d(TAG, "node lookup failed: ${e.message}")
            }
    }
}
