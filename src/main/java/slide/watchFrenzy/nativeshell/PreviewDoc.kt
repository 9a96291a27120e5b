package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A face's design as the preview reads it: its .watch unpacked into [dir], and the parsed [doc]. */
data class PreviewDoc(val dir: File, val doc: StudioDoc) {
    val layerCount: Int get() = doc.layers.size
}

/**
 * Unpacks the .watch [file] of face [faceId] into the cache and parses its design; null when the
 * file is no readable design.
 */
internal suspend fun loadPreviewDoc(context: Context, file: File, faceId: String): PreviewDoc? = withContext(Dispatchers.IO) {
    // Any read, unpack or parse failure gives null; whatever was unpacked stays in the cache.
    try {
        val dir = File(context.cacheDir, "nativeshell/preview/$faceId")
        // Cleared first so files from an earlier unpack of this face don't mix in.
        dir.deleteRecursively()
        dir.mkdirs()
        ZipInputStream(file.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val f = File(dir, entry.name)
                // Entries resolving outside dir are skipped; the separator keeps "preview/12" from
                // accepting "preview/123".
                if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue // Zip-slip
                if (entry.isDirectory) f.mkdirs() else {
                    f.parentFile?.mkdirs()
                    f.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        PreviewDoc(dir, StudioDoc.load(dir))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
