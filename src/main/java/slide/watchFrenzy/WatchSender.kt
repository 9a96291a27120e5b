package slide.watchFrenzy

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Pushes a watch face to the watch app (WFF): an incoming ping ([WearPing]), then one urgent data
 * item at [PATH] with the face id, the action (e.g. "push", or a draft's folder), its name and the
 * base64 package as an asset. Needs a connected watch; [onSuccess] or [onError] runs on the main
 * thread once the item is put.
 */
object WatchSender {

    private const val TAG = "WatchSender"
    /**
     * The watch app listens on this path, so both sides must use the same value.
     */
    const val PATH = "/lorriza/watchface"

    fun send(
        context: Context,
        watchFaceId: String,
        action: String,
        wffBase64: String,
        onSuccess: () -> Unit = {},
        onError: () -> Unit = {},
        watchName: String = "",
    ) {
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { nodes ->
                if (nodes.isEmpty()) {
                    Log.d(TAG, "no connected watch for $watchFaceId")
                    // Task listeners run on the main thread by default, so onError does too.
                    onError()
                    return@addOnSuccessListener
                }
                // The watch is told first, so it can show the face as incoming while it syncs.
                WearPing.sendIncomingPing(context, watchFaceId, watchName)
                val req = PutDataMapRequest.create(PATH).apply {
                    dataMap.putString("id", watchFaceId)
                    dataMap.putString("action", action)
                    dataMap.putString("name", watchName)
                    // The asset holds the base64 text's bytes, not the decoded package.
                    dataMap.putAsset("wff", Asset.createFromBytes(wffBase64.toByteArray()))
                    // A fresh timestamp makes each put differ, so sending the same face again
                    // still changes the item and syncs it.
                    dataMap.putLong("ts", System.currentTimeMillis())
                }.setUrgent()
                Wearable.getDataClient(context).putDataItem(req.asPutDataRequest())
                    .addOnSuccessListener { Log.d(TAG, "sent $watchFaceId ($action)"); onSuccess() }
                    .addOnFailureListener { e -> Log.d(TAG, "send failed: ${e.message}"); onError() }
            }
            .addOnFailureListener { onError() }
    }
}
