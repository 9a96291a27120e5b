package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.URL

import kotlin.io.readBytes

// Download a catalog image and save it into the segment folder with a 4096 size limit.
internal suspend fun savePickImage(img: String, dir: File): Triple<String, Int, Int>? {
    // A failed download gives null; save gets 4096 here, not the 1024 asset images use.
    val bytes = runCatching { URL(StudioCatalog.url(img)).readBytes() }.getOrNull()
    return if (bytes != null) StudioImageImport.save(bytes, dir, 4096f) else null
}
