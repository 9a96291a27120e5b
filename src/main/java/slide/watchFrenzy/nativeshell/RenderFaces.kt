/*
 * Fetches n packed RGBA frames from the native renderer and turns each into a JPEG, reusing the
 * two bitmaps and the canvas for every frame.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import lorriza.render.WMRender

/** Renders `n` frames of the face at `zip` and composites each onto black as a JPEG tile. */
internal suspend fun renderFaces(
    zip: String,
    size: Int,
    n: Int
): List<ByteArray> {
    val packed = WMRender.nativeSnapshotFrames(zip, size, n, 5.0 / n)
        ?: error("Couldn't render the face")
    val frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // Frame i begins at byte i * size * size * 4, so size 100 puts frame 2 at 80000.
    return (0 until n).map { i ->
        frame.copyPixelsFromBuffer(
            ByteBuffer.wrap(
                packed,
                i * size * size * 4,
                size * size * 4
            )
        )
        // JPEG keeps no alpha, so clearing to black fixes transparent pixels and erases the
        // previous frame.
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(frame, 0f, 0f, null)
        ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            .toByteArray()
    }
}
