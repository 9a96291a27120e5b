// Stand-in for play-services-wearable's WearableListenerService: the watch's messages reach it as a
// start intent (action MESSAGE_RECEIVED, extra "path", optional extras "data" text and "node"), which
// is how a run (stubs/launch) or a test plays a message from the stand-in watch to the app.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent

/**
 * No binder here, unlike the real service's data-layer binder.
 */
abstract class WearableListenerService : Service() {
    open fun onMessageReceived(messageEvent: MessageEvent) {}

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val path = intent?.getStringExtra("path")
        if (intent?.action == ACTION && path != null) {
            onMessageReceived(object : MessageEvent {
                override val path: String = path
                override val data = intent.getStringExtra("data")?.toByteArray()
                override val sourceNodeId = intent.getStringExtra("node") ?: StandInWatch.NODE_ID
                override val requestId = startId
            })
        }
        return START_NOT_STICKY
    }

    companion object { const val ACTION = "com.google.android.gms.wearable.MESSAGE_RECEIVED" }
}
