package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a picked image (gallery/document Uri) to a Bitmap; null when it can't be read as an image. */
internal fun decodePicked(context: Context, uri: Uri): Bitmap? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()

/**
 * Encodes [bitmap] as JPEG under [limit] bytes: the quality steps down from 92 to 40, then the
 * image is halved and tried again.
 */
internal suspend fun jpegUnder(bitmap: Bitmap, limit: Int): ByteArray =
    withContext(Dispatchers.Default) { encodeUnder(bitmap, limit) }

/**
 * Both functions would compile to the same JVM signature; this name keeps them apart.
 */
@JvmName("jpegUnderBitmap")
internal suspend fun Bitmap.jpegUnder(limit: Int): ByteArray = jpegUnder(this, limit)

private tailrec fun encodeUnder(bmp: Bitmap, limit: Int): ByteArray {
    // Tries 92, 84, 76, 68, 60, 52 and 44.
    for (quality in 92 downTo 40 step 8) {
        val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        // A 1-pixel side can't halve further, so those bytes are returned even over the limit.
        if (bytes.size <= limit || bmp.width <= 1 || bmp.height <= 1) return bytes
    }
    // Each round halves both sides, 4000x3000 to 2000x1500, a quarter of the pixels.
    return encodeUnder(Bitmap.createScaledBitmap(bmp, (bmp.width / 2).coerceAtLeast(1), (bmp.height / 2).coerceAtLeast(1), true), limit)
}
