package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Brings picked or downloaded images into a design: saved under the design's `images/` folder
 * (scaled down to a size cap), squared for photo slots and icons, and fitted to a layer size.
 */
object StudioImageImport {
    /** The longest side a newly placed image layer gets on the face. */
    private const val FIT = 300

    /** Saves the image behind [uri] into [dir]; the saved name with its width and height. */
    fun save(context: Context, uri: Uri, dir: File): Triple<String, Int, Int>? {
        // Null when the stream can't be opened; the whole image is read into memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        return save(bytes, dir)
    }

    /**
     * Saves [bytes] as `images/<name>` in [dir], scaled so its longest side is at most [max]. A GIF
     * is kept as it is, so it still animates. Null when the bytes are no image.
     */
    fun save(bytes: ByteArray, dir: File, max: Float = 2048f): Triple<String, Int, Int>? {
        // Decodes only the header, to reject non-images and read the type without allocating
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        File(dir, "images").mkdirs()
        // Written byte for byte with no size cap, so the reported size is the original.
        if (bounds.outMimeType == "image/gif") {
            val name = StudioCatalog.imageName("gif")
            File(dir, "images/$name").writeBytes(bytes)
            return Triple(name, bounds.outWidth, bounds.outHeight)
        }
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Never enlarges; e.g. 4096x3072 with max 2048 gives k 0.5 and 2048x1536.
        val k = minOf(1f, max / maxOf(bmp.width, bmp.height))
        // maxOf(1, …) keeps a very thin image from scaling to zero pixels.
        if (k < 1f) bmp = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * k).toInt()), maxOf(1, (bmp.height * k).toInt()), true)
        // A JPEG has no transparency and stays a JPEG; everything else is stored as PNG.
        val jpeg = bounds.outMimeType == "image/jpeg"
        val name = StudioCatalog.imageName(if (jpeg) "jpg" else "png")
        File(dir, "images/$name").writeBytes(encode(bmp, !jpeg))
        return Triple(name, bmp.width, bmp.height)
    }

    /**
     * The centre square of [bytes], scaled to [size] px when given, as PNG when [png] is set and
     * otherwise in the source's own kind (JPEG stays JPEG). Null when the bytes are no image.
     */
    fun square(bytes: ByteArray, size: Int?, png: Boolean): ByteArray? {
        val opts = BitmapFactory.Options()
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val side = minOf(src.width, src.height)
        // Centre crop, e.g. 400x300 gives side 300 taken from x 50, y 0.
        var sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        if (size != null && size > 0 && size != side) sq = Bitmap.createScaledBitmap(sq, size, size, true)
        // outMimeType is filled by the full decode above.
        return encode(sq, png || opts.outMimeType != "image/jpeg")
    }

    /** The layer size for an image of [w]x[h]: its longest side at most [FIT], never enlarged. */
    fun fitted(w: Int, h: Int): Pair<Int, Int> {
        // maxOf(1, …) avoids dividing by zero; e.g. 1200x800 gives k 0.25 and 300x200.
        val k = minOf(1f, FIT.toFloat() / maxOf(1, w, h))
        return maxOf(1, Math.round(w * k)) to maxOf(1, Math.round(h * k))
    }

    private fun encode(bmp: Bitmap, png: Boolean): ByteArray = ByteArrayOutputStream().also {
        // The quality of 90 applies to JPEG; PNG is lossless and ignores it.
        bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}
