package slide.watchFrenzy.nativeshell

/**
 * Rewrites [target] with the squared image from StudioImageImport.square; returns null
 * and leaves the file untouched when that yields nothing.
 */
fun squareImageTask(target: java.io.File): Unit? =
    StudioImageImport.square(target.readBytes(), null, false)?.let { target.writeBytes(it) }
