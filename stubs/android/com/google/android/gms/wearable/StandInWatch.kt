// Stand-in for the paired watch (not part of the real library): the one node the phone sees. It
// records every message and data item the phone sends it, so a run or test can read them back, and
// plays the watch's own messages to the app through WearableListenerService (see there). Its name is
// "Stand-in watch", or a run's system property watchfrenzy.watchName.
package com.google.android.gms.wearable

import android.util.Log

object StandInWatch {
    const val NODE_ID = "standin-watch"
    const val PHONE_ID = "standin-phone"

    class Message(val nodeId: String, val path: String, val data: ByteArray?) {
        val text get() = data?.toString(Charsets.UTF_8)
        override fun toString() = "$path ${text.orEmpty().take(200)}"
    }

    /** False while the watch is away: no connected node, and messages to it fail. */
    @Volatile @JvmField var connected = true
    /** Messages the phone sent to the watch, oldest first. */
    @JvmField val messages: MutableList<Message> = java.util.Collections.synchronizedList(ArrayList())
    /** The data items the phone published, by path (the latest of each path). */
    @JvmField val dataItems: MutableMap<String, DataMap> = java.util.concurrent.ConcurrentHashMap()

    private val node = object : Node {
        override val id = NODE_ID
        override val displayName get() = System.getProperty("watchfrenzy.watchName") ?: "Stand-in watch"
        override val isNearby = true
    }

    fun nodes(): List<Node> = if (connected) listOf(node) else emptyList()

    /** Records a message sent to [nodeId]; the request id, or -1 when that node is not connected. */
    fun receive(nodeId: String, path: String, data: ByteArray?): Int {
        if (!connected || nodeId != NODE_ID) return -1
        messages.add(Message(nodeId, path, data))
        Log.d("StandInWatch", "got $path (${data?.size ?: 0} bytes)")
        return messages.size
    }

    fun lastMessage(pathPrefix: String = ""): Message? = synchronized(messages) { messages.lastOrNull { it.path.startsWith(pathPrefix) } }

    fun reset() { connected = true; messages.clear(); dataItems.clear() }
}
