// Stand-in for play-services-base's GoogleApiClient, Api and PendingResult (the legacy Wearable.API
// calls of the watch side): the client connects at once; results come from the stand-in watch
// (com.google.android.gms.wearable.StandInWatch) and are handed to callbacks on the main thread.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class Api(val name: String)

open class GoogleApiClient private constructor(private val apis: List<Api>) {
    @Volatile private var connected = false
    /**
     * Connects at once; the real client connects asynchronously.
     */
    fun connect() { connected = true }
    fun disconnect() { connected = false }
    fun isConnected() = connected

    class Builder(private val context: Context) {
        private val apis = ArrayList<Api>()
        fun addApi(api: Api) = apply { apis.add(api) }
        fun build() = GoogleApiClient(apis)
    }
}

class PendingResult<R : Result>(private val result: R) {
    fun await(): R = result
    fun setResultCallback(callback: ResultCallback<in R>) {
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}
