package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Persistent cache of Studio tile previews, stored as PNGs in a `studio-tiles` directory.
 * Key: SHA-1 of the current UTC date plus the content XML, so entries expire daily and a
 * changed configuration misses the old entry. Previews are rendered with [StudioApi.snapshot].
 */
object StudioTileCache {

    /** Snapshot jobs run two at a time. */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2)

    private fun key(xml: String): String {
        // The UTC date in the key makes every entry miss once a day regardless of device time
        // zone.
        val day = LocalDate.now(ZoneOffset.UTC).toString() // daily expiry
        val digest = MessageDigest.getInstance("SHA-1").digest((day + xml).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** The cached snapshot for this configuration, rendering+storing it on a miss; null
     *  when no snapshot could be rendered. */
    fun get(dir: File, xml: String): Bitmap? {
        // The cache sits two levels above dir, so all configurations under that root share it.
        val cacheDir = File(dir.parentFile?.parentFile ?: dir, "studio-tiles").apply { mkdirs() }
        val png = File(cacheDir, key(xml) + ".png")
        // A file that exists but fails to decode is treated as a miss and overwritten.
        if (png.exists()) BitmapFactory.decodeFile(png.path)?.let { return it }
        val snap = StudioApi.snapshot(xml, dir, 400, true) ?: return null
        // Write failures are ignored; the rendered bitmap is still returned, only uncached.
        runCatching { png.outputStream().use { snap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return snap
    }
}
