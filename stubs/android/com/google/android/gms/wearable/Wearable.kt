// Stand-in for the Wear data layer (play-services-wearable): the paired watch is not here. The phone
// talks to one stand-in watch node, StandInWatch, which records what it is sent; Tasks are the real
// play-services-tasks ones.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Wearable {
    @JvmField val API = Api("Wearable.API")
    @JvmField val NodeApi: NodeApi = object : NodeApi {
        override fun getConnectedNodes(client: GoogleApiClient) =
            PendingResult<NodeApi.GetConnectedNodesResult>(object : NodeApi.GetConnectedNodesResult {
                override val nodes = StandInWatch.nodes()
                override fun getStatus() = Status(0)
            })
    }
    @JvmField val MessageApi: MessageApi = object : MessageApi {
        // The result is ready at once and StandInWatch records the message, where the real legacy
        // API waits on the Wear service.
        override fun sendMessage(client: GoogleApiClient, nodeId: String, path: String, data: ByteArray?) =
            PendingResult<MessageApi.SendMessageResult>(StandInWatch.receive(nodeId, path, data).let { id ->
                object : MessageApi.SendMessageResult {
                    override val requestId = id
                    override fun getStatus() = Status(if (id < 0) 4000 else 0)
                }
            })
    }

    @JvmStatic fun getDataClient(context: Context) = DataClient()
    @JvmStatic fun getMessageClient(context: Context) = MessageClient()
    @JvmStatic fun getNodeClient(context: Context) = NodeClient()
}

interface Node {
    val id: String
    val displayName: String
    val isNearby: Boolean
}

interface NodeApi {
    fun getConnectedNodes(client: GoogleApiClient): PendingResult<GetConnectedNodesResult>
    interface GetConnectedNodesResult : com.google.android.gms.common.api.Result { val nodes: List<Node> }
}

interface MessageApi {
    fun sendMessage(client: GoogleApiClient, nodeId: String, path: String, data: ByteArray?): PendingResult<SendMessageResult>
    interface SendMessageResult : com.google.android.gms.common.api.Result { val requestId: Int }
}

class NodeClient {
    val connectedNodes: Task<List<Node>> get() = Tasks.forResult(StandInWatch.nodes())
}

class MessageClient {
    /** Fails as the real client does (4000, target node not connected) when the node is not the watch. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
        val id = StandInWatch.receive(nodeId, path, data)
        return if (id < 0) Tasks.forException(ApiException(Status(4000))) else Tasks.forResult(id)
    }
}

class DataClient {
    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        // Stored at once under the request's path, keeping the latest item for each path, and
        // returned in an already finished task. The real client syncs through Google Play services
        // and finishes its task later.
        StandInWatch.dataItems[request.uri.path!!] = request.dataMap
        return Tasks.forResult(request)
    }
}

interface DataItem { val uri: android.net.Uri }

class PutDataRequest internal constructor(path: String, val dataMap: DataMap, val urgent: Boolean) : DataItem {
    override val uri: android.net.Uri = android.net.Uri.parse("wear://${StandInWatch.PHONE_ID}$path")
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()
    private var urgent = false
    fun setUrgent() = apply { urgent = true }
    fun asPutDataRequest() = PutDataRequest(path, dataMap, urgent)
    companion object { @JvmStatic fun create(path: String) = PutDataMapRequest(path) }
}

class DataMap {
    private val map = LinkedHashMap<String, Any?>()
    fun putString(key: String, value: String?) { map[key] = value }
    fun putInt(key: String, value: Int) { map[key] = value }
    fun putLong(key: String, value: Long) { map[key] = value }
    fun putDouble(key: String, value: Double) { map[key] = value }
    fun putBoolean(key: String, value: Boolean) { map[key] = value }
    fun putByteArray(key: String, value: ByteArray) { map[key] = value }
    fun putStringArray(key: String, value: Array<String>) { map[key] = value }
    fun putLongArray(key: String, value: LongArray) { map[key] = value }
    fun putFloatArray(key: String, value: FloatArray) { map[key] = value }
    fun putAsset(key: String, value: Asset) { map[key] = value }
    @Suppress("UNCHECKED_CAST") operator fun <T> get(key: String): T? = map[key] as T?
    fun keySet(): Set<String> = map.keys
}

class Asset private constructor(val data: ByteArray) {
    companion object { @JvmStatic fun createFromBytes(data: ByteArray) = Asset(data) }
}

interface MessageEvent {
    val path: String
    val data: ByteArray?
    val sourceNodeId: String
    val requestId: Int
}
