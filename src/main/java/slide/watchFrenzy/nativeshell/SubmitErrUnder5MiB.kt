/*
 * Returns this bitmap's jpegUnder bytes with a 5,242,880-byte limit (5 × 1024 × 1024).
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap

internal suspend fun Bitmap.submitErrUnder5MiB(): ByteArray = jpegUnder(5 * 1024 * 1024)
