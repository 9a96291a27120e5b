package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Reads the picked image, saves it into [dir] (fitted to 640) and yields the saved
 * image together with its segments: synthetic reveal segments for the "reveal"
 * flavour, otherwise the segments detected in the saved image (empty if it can't be
 * decoded). Returns null when the source can't be read or saved.
 */
@Throws(Exception::class)
fun importAndSegmentTask(
    context: Context,
    uri: Uri,
    dir: java.io.File,
    flavour: String,
): Pair<Triple<String, Int, Int>, List<List<String>>>? {
    val bytes = context.contentResolver.openInputStream(uri)?.use { s ->
        s.readBytes()
    } ?: return null
    // A failed save returns null for the whole import, and segments are never computed.
    val savedFace = StudioImageImport.save(bytes, dir, 640f) ?: return null
    // The reveal segments only need the image size; only the detection path decodes the saved image.
    val segments = when (flavour) {
        "reveal" -> StudioCatalog.revealSegments(savedFace.second, savedFace.third, "CW", 12)
        else -> {
            // The detection path reads back the saved copy under images/, not the original bytes,
            // so segments match the stored image size.
            val thumb = java.io.File(dir, "images/${savedFace.first}").let { f ->
                BitmapFactory.decodeFile(f.path)
            }
            // An undecodable saved file yields no segments rather than failing, so the import
            // still succeeds.
            thumb?.let { StudioCatalog.detectSegments(it, flavour) } ?: emptyList()
        }
    }
    return savedFace to segments
}
