package slide.watchFrenzy.nativeshell

import java.net.URL

/** Raw SVG text for an icon, or null on failure. */
internal suspend fun loadIconSvgText(svg: String): String? =
    runCatching { URL(StudioCatalog.url(svg)).readText() }.getOrNull()
