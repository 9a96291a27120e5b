package slide.watchFrenzy

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream
import slide.watchFrenzy.nativeshell.Face

/**
 * Sends a legacy .watch (a zip of watch.xml and its assets) to the legacy watch app, one file at a
 * time as the watch asks: the phone announces the transfer (`request_watch>transaction:<id>:<count>`,
 * the file names one a line), the watch answers each file with `transaction:<id>:<cur>:<max>:<next>`
 * ([sendAsset] sends `<next>` as `request_watch>asset:<name>`), and `(done)` ends it
 * ([onTransactionComplete]). The .watch is [localFile], else fetched from [url] (the face's CDN file
 * by default).
 */
object LegacyWatchSender {

    private const val TAG = "LegacyWatchSender"

    /**
     * The unpacked files by entry name, held until the watch reports the transfer done.
     */
    private class Transfer(val files: Map<String, ByteArray>, val onSuccess: () -> Unit)

    /**
     * Written on the worker thread and read from other threads. A new send replaces any transfer
     * in flight.
     */
    @Volatile private var current: Transfer? = null
    private val main = Handler(Looper.getMainLooper())

    fun send(
        context: Context,
        watchId: String,
        onSuccess: () -> Unit = {},
        onError: () -> Unit = {},
        localFile: File? = null,
        url: String? = null,
    ) {
        val app = context.applicationContext
        // Tasks.await must not run on the main thread, so the download, unzip and Wearable calls
        // run here.
        Thread {
            try {
                val bytes = localFile?.readBytes() ?: URL(url ?: "${Face.CDN}/$watchId.watch").readBytes()
                // Keeps the zip's entry order, which is the order the names are announced in.
                val files = LinkedHashMap<String, ByteArray>()
                ZipInputStream(bytes.inputStream()).use { zip ->
                    generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { files[it.name] = zip.readBytes() }
                }
                require(files.isNotEmpty()) { "empty .watch" }
                val nodes = Tasks.await(Wearable.getNodeClient(app).connectedNodes)
                // A nearby node is preferred, then any connected one.
                val node = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull() ?: error("no connected watch")
                // Set before the announcement, so the watch's first file request finds the files.
                current = Transfer(files, onSuccess)
                Tasks.await(Wearable.getMessageClient(app).sendMessage(node.id,
                    "request_watch>transaction:$watchId:${files.size}", files.keys.joinToString("\n").toByteArray()))
            } catch (e: Exception) {
                Log.d(TAG, "send $watchId failed: ${e.message}")
                // onError runs on the main thread, like onSuccess.
                current = null
                main.post(onError)
            }
        }.start()
    }

    /** Sends the transfer's file [file] to [nodeId]; unknown names are skipped. */
    fun sendAsset(context: Context, file: String, nodeId: String) {
        val bytes = current?.files?.get(file) ?: run { Log.d(TAG, "no file $file in the transfer"); return }
        Wearable.getMessageClient(context).sendMessage(nodeId, "request_watch>asset:$file", bytes)
            .addOnFailureListener { e -> Log.d(TAG, "asset $file failed: ${e.message}") }
    }

    fun onTransactionComplete() {
        val t = current ?: return
        // Cleared before the callback, so a repeated (done) does nothing.
        current = null
        main.post(t.onSuccess)
    }
}
