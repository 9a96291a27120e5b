/*
 * Encodes the composed frame bytes into out: an MP4 at 30 fps when kind is "mp4", any other kind a
 * GIF at 10 fps, with frames decoded per index through bmp.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal suspend fun encodeAnimated(kind: String, composed: List<ByteArray>, out: File) {
    val bmp: (Int) -> Bitmap = { BitmapFactory.decodeByteArray(composed[it], 0, composed[it].size) }

    if (kind == "mp4") {
        ShareMedia.encodeMp4(
            frames = composed.size, frameAt = bmp, fps = 30,
            out = out)
    } else {
        ShareMedia.encodeGif(
            frames = composed.size, frameAt = bmp, fps = 10,
            out = out)
    }
}
