package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap

// Cover JPEG encode kept under 5 MB.
private suspend fun coverJpegBytesAlt(newCover: Bitmap): ByteArray =
  jpegUnder(newCover, 5242880)
