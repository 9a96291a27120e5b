package slide.watchFrenzy.nativeshell

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

/** Lazy virtual font family. Looks in [dir] first (`fonts/<name>.ttf`),
 *  then in the app filesDir `studio-fonts/`, then — for catalog fonts —
 *  fetches on demand from the font server and caches. Load failures are ignored. */
object StudioFonts {
    private val cache = mutableStateMapOf<String, FontFamily>()
    /**
     * Names are never removed from this set, so a name whose load failed is not retried while the
     * process lives.
     */
    private val loading = mutableSetOf<String>()
    /** Parsed faces by name — inputs to [scale]. */
    private val faces = mutableStateMapOf<String, Typeface>()
    /** Per-(face, text) text scale, computed lazily and cached; 1.0 when the face isn't loaded. */
    private val scales = mutableMapOf<Pair<String, String>, Float>()

    // Per-(face, text) scale via ink HEIGHT: ratio of the text's ink height in the system
    // default face to its ink height in the given face, clamped to 0.5..2.
    fun scale(name: String, text: String): Float {
        val tf = faces[name] ?: return 1f
        val key = name to text
        scales[key]?.let { return it }
        val src = inkHeight(text, tf)
        val sans = inkHeight(text, Typeface.DEFAULT)
        // Text with no ink, such as empty or blank text, gives height 0 and scale 1. Example: sans
        // ink 70 and face ink 50 give 1.4, while 30 and 100 give 0.3, clamped to 0.5.
        val s = if (src <= 0 || sans <= 0) 1f else (sans.toFloat() / src).coerceIn(0.5f, 2f)
        scales[key] = s
        return s
    }

    // Height of the text's bounding box at text size 100.
    private fun inkHeight(text: String, tf: Typeface): Int {
        val b = Rect()
        Paint().apply { typeface = tf; textSize = 100f }.getTextBounds(text, 0, text.length, b)
        return b.height()
    }

    @Composable
    fun family(name: String, dir: File): FontFamily {
        cache[name]?.let { return it }
        val ctx = LocalContext.current
        LaunchedEffect(name) {
            // bm: faces have no ttf on disk; they are not loaded here.
            if (name.startsWith("bm:")) return@LaunchedEffect
            // single-flight: each name is loaded at most once
            if (!loading.add(name)) return@LaunchedEffect
            val file = withContext(Dispatchers.IO) {
                File(dir, "fonts/$name.ttf").takeIf { it.exists() }
                    ?: File(ctx.filesDir, "studio-fonts/$name.ttf").takeIf { it.exists() }
                    ?: run {
                        // Catalog face: fetch on demand from the server, cache app-side.
                        val cat = StudioCatalog.fontCategory(name) ?: return@run null
                        val dest = File(ctx.cacheDir, "studio_fonts/$name.ttf")
                        // A previously downloaded file is reused without fetching again.
                        if (!dest.exists()) runCatching {
                            dest.parentFile?.mkdirs()
                            val conn = URL("${DevFeatures.serverURL}/fonts/$cat/$name.ttf").openConnection() as HttpURLConnection
                            // Written beside the destination and moved into place only once complete.
                            val tmp = File(dest.path + ".part")
                            conn.inputStream.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                            tmp.renameTo(dest)
                        }
                        // A zero-length download counts as no font.
                        dest.takeIf { it.exists() && it.length() > 0 }
                    }
            }
            // If parsing throws, neither map is updated, so the name keeps the default family and
            // scale stays 1.
            if (file != null) runCatching {  // parse can throw on corrupt/unsupported ttfs; ignored
                faces[name] = Typeface.createFromFile(file)
                cache[name] = FontFamily(Font(file))
            }
        }
        // The cache is snapshot state, so callers recompose and pick up the loaded family.
        return FontFamily.Default // Until loaded.
    }
}
