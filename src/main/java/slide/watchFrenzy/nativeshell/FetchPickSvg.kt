package slide.watchFrenzy.nativeshell

import java.net.URL

import kotlin.io.readBytes
import kotlin.text.Charsets

internal suspend fun fetchPickSvg(svg: String): String? { // raw SVG markup for a catalog image
    // Any failure, network or malformed URL, returns null rather than throwing.
    return try {
        val url = URL(StudioCatalog.url(svg))
        val bytes = url.readBytes()
        String(bytes, Charsets.UTF_8)
    } catch (e: Throwable) { null }
}
