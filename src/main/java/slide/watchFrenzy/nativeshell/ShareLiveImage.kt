package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream

/** The live preview composited over black, written as a JPEG to the cache
 *  for sharing. Null on failure. */
internal suspend fun shareLiveImage(
    dir: File, doc: StudioDoc, context: Context,
): File? = runCatching {
    dir.mkdirs()
    File(dir, "watch.xml").writeText(doc.xml)
    File(dir, "watch.pxml").delete()
    val bmp = StudioApi.snapshot(doc.xml, dir, 1024, false)
        ?: return@runCatching null
    // Composite over black.
    val out = Bitmap.createBitmap(
        bmp.width, bmp.height, Bitmap.Config.ARGB_8888,
    )
    // Black is drawn first so transparent pixels end up black, since JPEG stores no alpha.
    Canvas(out).apply { drawColor(0xFF000000.toInt()); drawBitmap(bmp, 0f, 0f, null) }
    val cache = File(context.cacheDir, "shares").apply { mkdirs() }
    // The timestamp gives each share its own file rather than overwriting an earlier one.
    val file = File(cache, "live-${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    file
}.getOrNull()
