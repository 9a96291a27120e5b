/*
 * Returns this bitmap's jpegUnder bytes with a 10,485,760-byte limit (10 × 1024 × 1024).
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap

internal suspend fun Bitmap.submitErrUnder10MiB(): ByteArray = jpegUnder(10 * 1024 * 1024)
