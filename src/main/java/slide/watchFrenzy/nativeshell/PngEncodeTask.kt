package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Reads the picked image, downscales it so its longer side is at most 512px and
 * encodes it as PNG. Returns null when the source can't be opened or decoded.
 */
@Throws(Exception::class)
fun pngEncodeTask(
    context: Context,
    source: Uri,
): ByteArray? {
    // The whole stream is read into memory, and a null stream returns null before any decoding.
    val bytes = context.contentResolver.openInputStream(source)?.use { s ->
        s.readBytes()
    } ?: return null
    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null

    val cap = 512f
    val m = maxOf(bmp.width, bmp.height)
    // The scale factor is capped at 1, so small images are never enlarged; e.g. 2048x1024 gives k
    // 0.25 and 512x256.
    val k = minOf(1f, cap / m)
    if (k < 1f) {
        bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
    }

    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    return ByteArrayOutputStream().let { stream ->
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    }
}
