package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lorriza.render.WMRender

object Battle3DAssets {
    const val MODEL_URL =
        "https://cdn.facestore.example/models/galaxy_watch_ultra_white.glb"

    /** Cached copy of [url], or null when it can't be fetched. */
    private suspend fun cached(context: Context, url: String, name: String): File? =
        withContext(Dispatchers.IO) {
            val target = File(context.cacheDir, "battles/$name")
            // A zero-length file is treated as absent and fetched again.
            if (target.exists() && target.length() > 0) return@withContext target
            runCatching {
                target.parentFile?.mkdirs()
                // Download to a side file so a failed or partial copy never sits at the target
                // path.
                val tmp = File("${target.path}.part")
                (URL(url).openConnection() as HttpURLConnection)
                    .inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                // The rename result is ignored, so the target is returned even if the rename
                // fails.
                tmp.renameTo(target)
                target
            }.getOrNull()
        }

    /** Path of the battle model, preloaded & cached, or null when unavailable. */
    suspend fun model(context: Context): String? {
        // Skips the download entirely when rendering or live faces are off.
        if (!WMRender.available || !LiveFaces.allowed) return null
        val file = cached(context, MODEL_URL, "galaxy_watch_ultra_white.glb") ?: return null
        // A file that fails to preload yields null, though it stays cached.
        val ok = withContext(Dispatchers.IO) { WMRender.nativeBattlePreload(file.path) }
        return if (ok) file.path else null
    }

    /** Path of a face's large WebP bitmap, cached, or null when unavailable. */
    suspend fun face(context: Context, id: String): String? =
        cached(context, "https://cdn.facestore.example/watches/${id}_large.webp", "${id}_large.webp")?.path
}
