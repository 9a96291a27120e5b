package slide.watchFrenzy.nativeshell

import java.io.File

/** A media file with its MIME type and, optionally, a cover image. */
data class DropMedia(val file: File, val isVideo: Boolean, val contentType: String, val cover: File?)
