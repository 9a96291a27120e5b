package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Reads the picked image, saves it into [dir] (fitted to 640) and yields the saved
 * image with its reveal or detected segments. Returns null when the source can't be
 * read or saved.
 */
@Throws(Exception::class)
fun importAndSegmentTask2(
    context: Context,
    uri: Uri,
    dir: java.io.File,
    flavour: String,
): Pair<Triple<String, Int, Int>, List<List<String>>>? {
    val bytes = context.contentResolver.openInputStream(uri)?.use { s ->
        s.readBytes()
    } ?: return null
    // A failed save ends the import with null before any segments are computed.
    val saved = StudioImageImport.save(bytes, dir, 640f) ?: return null

    val segs = when (flavour) {
        "reveal" -> StudioCatalog.revealSegments(saved.second, saved.third, "CW", 12)
        else -> {
            // Segments are detected on the saved, fitted copy, so their coordinates match the
            // stored image.
            val thumb = java.io.File(dir, "images/${saved.first}").let { f ->
                BitmapFactory.decodeFile(f.path)
            }
            thumb?.let { StudioCatalog.detectSegments(it, flavour) } ?: emptyList()
        }
    }
    return saved to segs
}
