/*
 * Routes each message from the watch by its path string alone; the byte payload of incoming
 * messages is never read, so any argument travels inside the path after a fixed prefix. The checks
 * run top to bottom and each matching branch returns, so the first match wins. Keepalive paths
 * record freshness, version replies go to WatchVersionManager (which cancels its pending timeout),
 * designer requests are handed to DesignerLinksHandler with the sender node id, and transaction
 * acks drive LegacyWatchSender file by file.
 */
package slide.watchFrenzy

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import slide.watchFrenzy.nativeshell.NativeShellActivity

class WearListenerService : WearableListenerService() {

    companion object {
        private const val TAG = "WearListener"
    }

    @Suppress("DEPRECATION")
    override fun onMessageReceived(messageEvent: MessageEvent) {
        val path = messageEvent.path
        val sourceNodeId = messageEvent.sourceNodeId
        Log.d(TAG, "Received: $path")

        if (path == "sport_keepalive") {
            Log.d("dd", "WearListenerService: received sport_keepalive")
            SportSignal.markFresh(this)
            return
        }

        // WeatherRefreshWorker checks this freshness through WeatherSignal.isFresh and skips
        // publishing weather when it is stale.
        if (path == "weather_keepalive") {
            Log.d("dd", "WearListenerService: received weather_keepalive")
            WeatherSignal.markFresh(this)
            return
        }

        if (path.startsWith("open_url>")) {
            val url = path.removePrefix("open_url>")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // A Service has no activity task of its own, so starting an activity from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            return
        }

        if (path == "from_welcome_wff") {
            val intent = Intent(this, NativeShellActivity::class.java)
            // SINGLE_TOP reuses the shell activity if it is already on top; the raw path is passed
            // as the launch_flag extra.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("launch_flag", path)
            startActivity(intent)
            return
        }

        // Watch version response
        if (path.startsWith("response_watch>")) {
            val response = path.removePrefix("response_watch>")
            Log.d(TAG, "Watch response: $response")
            // A response_watch> path without the version: prefix matches none of the later checks,
            // so it is dropped.
            if (response.startsWith("version:")) {
                // For example, "response_watch>version:10.1.0,42:wff:active" arrives here as
                // "version:10.1.0,42:wff:active" and is parsed as WFF, name 10.1.0, code 42,
                // active.
                WatchVersionManager.onVersionResponse(this, response)
                return
            }
        }

        // Designer links requests from watch app
        if (path.startsWith("request_phone>get_profile:")) {
            // If nothing follows the colon, the username is an empty string and is still passed
            // on.
            val username = path.removePrefix("request_phone>get_profile:")
            DesignerLinksHandler.handleProfileRequest(this, sourceNodeId, username)
            return
        }

        if (path.startsWith("request_phone>get_watchface:")) {
            val wfID = path.removePrefix("request_phone>get_watchface:")
            DesignerLinksHandler.handleWatchfaceRequest(this, sourceNodeId, wfID)
            return
        }

        if (path.startsWith("request_phone>install_watch:")) {
            val wfID = path.removePrefix("request_phone>install_watch:")
            // Unlike the other designer requests, this call receives no sender node id.
            DesignerLinksHandler.handleInstallWatchRequest(this, wfID)
            return
        }

        if (path == "request_phone>get_top_designers") {
            DesignerLinksHandler.handleTopDesignersRequest(this, sourceNodeId)
            return
        }

        if (path == "request_phone>get_chart") {
            DesignerLinksHandler.handleChartRequest(this, sourceNodeId)
            return
        }

        if (path.startsWith("request_phone>search:")) {
            val query = path.removePrefix("request_phone>search:")
            DesignerLinksHandler.handleSearchRequest(this, sourceNodeId, query)
            return
        }

        if (path.startsWith("request_phone>color:")) {
            val colorId = path.removePrefix("request_phone>color:")
            DesignerLinksHandler.handleColorRequest(this, sourceNodeId, colorId)
            return
        }

        if (path == "request_phone>get_vip") {
            val storeManager = StoreManager(this)
            storeManager.checkPremiumApp(this)
            // The reply is a small JSON object such as {"hasVip":true}, sent back to the
            // requesting node on the response_phone>vip path.
            val resp = """{"hasVip":${storeManager.hasVIP}}"""
            Wearable.getMessageClient(this)
                .sendMessage(sourceNodeId, "response_phone>vip", resp.toByteArray())
            return
        }

        // Transaction ack from watch — continue sending remaining files
        if (path.startsWith("transaction:")) {
            // For example, "transaction:x:3:5:face.png" splits into five parts: cur 3, max 5, file
            // face.png, and since 3 < 5 that asset is sent. A file name containing a colon is cut
            // at it, and paths with fewer than five parts are ignored.
            val parts = path.split(":")
            if (parts.size >= 5) {
                // Non-numeric counts become 0, so 0 < 0 fails and no asset is sent unless the file
                // is "(done)".
                val cur = parts[2].toIntOrNull() ?: 0
                val max = parts[3].toIntOrNull() ?: 0
                val file = parts[4]
                Log.d(TAG, "Transaction $cur/$max: $file")
                // "(done)" completes the transaction whatever the counts say.
                if (file == "(done)") {
                    LegacyWatchSender.onTransactionComplete()
                } else if (cur < max) {
                    LegacyWatchSender.sendAsset(this, file, sourceNodeId)
                }
            }
        }
    }
}
