package slide.watchFrenzy.nativeshell

/** Rewrites [file] with the squared image; null when squaring yields nothing. */
fun squareImageTask2(file: java.io.File): Unit? =
    StudioImageImport.square(file.readBytes(), null, false)?.let { file.writeBytes(it) }
