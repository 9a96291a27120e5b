package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.URL

import kotlin.io.readBytes

// Download a pasted image-link URL and store it as a square PNG in the segment's images/ folder.
internal suspend fun saveLinkImage(src: String, dir: File): String? {
    val bytes = runCatching { URL(src).readBytes() }.getOrNull() ?: return null
    // A null result from square returns before any folder or file is created.
    val png = StudioImageImport.square(bytes, 256, true) ?: return null
    val name = StudioCatalog.imageName("png")
    // mkdirs is needed before writing, and it does no harm when the folder already exists.
    File(dir, "images").mkdirs()
    File(dir, "images/$name").writeBytes(png)
    return name
}
