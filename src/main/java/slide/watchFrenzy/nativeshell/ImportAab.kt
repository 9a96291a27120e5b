/*
 * Reads a picked file's bytes on the IO dispatcher and asks StudioPublishApi for a preview image
 * and name. The bytes, image and name go into aab only when an image was found; otherwise a note
 * is set.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importAab(
    context: Context,
    uri: Uri,
    name: String,
    importNote: MutableState<String?>,
    aab: MutableState<Triple<ByteArray, Bitmap?, String>?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)!!
                .use { it.readBytes() }
            val pair = StudioPublishApi.aabPreview(bytes)
            // If no name comes back, the file name without its last extension is used, e.g.
            // "face.v2.aab" gives "face.v2".
            Triple(bytes, pair.first, pair.second ?: name.substringBeforeLast('.'))
        }.getOrNull()
    }
    when {
        // Null stands for any failure caught by runCatching, including a null stream from
        // openInputStream.
        result == null -> setImportNote(importNote, "Couldn't open that file")
        result.second == null ->
            setImportNote(importNote, "No preview image found in that .aab")
        else -> setAab(aab, result)
    }
}
