/*
 * Loads a face's preview document, reusing a cached file or downloading and caching one first,
 * then caches the parsed document under the face id.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.concurrent.CancellationException

suspend fun loadPreviewDocFor(
    face: Face,
    context: Context,
    fileCache: SnapshotStateMap<String, File>,
    docCache: SnapshotStateMap<String, PreviewDoc>,
) {
    val file =
        fileCache[face.id] ?: run {
            val downloaded =
                try {
                    ShellApi.watchFile(context, face)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                } ?: return
            fileCache[face.id] = downloaded
            downloaded
        }
    loadPreviewDoc(context, file, face.id)?.let { docCache[face.id] = it }
}
