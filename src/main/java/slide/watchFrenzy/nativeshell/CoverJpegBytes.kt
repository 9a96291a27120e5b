/*
 * Encodes a cover bitmap by calling jpegUnder with a fixed 5242880 limit.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap

internal suspend fun coverJpegBytes(newCover: Bitmap): ByteArray {
  return jpegUnder(newCover, 5242880)
}
