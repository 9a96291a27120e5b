/*
 * Loads the studio's asset lists for backgrounds and watch hands, and renders the server's
 * built-in SVG hands into cached PNG previews. catalog reads a plain-text featured listing, where
 * the first line names the sections and each later line holds one section's ids, and maps each id
 * to a CDN image URL. builtins reads a JSON hands manifest and downloads each matching SVG into
 * the "studio-hands" cache directory. It then wraps the SVG in a one-layer Watch XML using
 * svgAttrs and renders it through StudioApi.snapshot. Cached SVGs and PNGs on disk are reused by
 * later calls.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Studio asset catalogs (backgrounds and hands), loaded from the server and the cdn. */
object StudioAssets {
    /**
     * Base address shared by url and by the hand thumbnail paths in catalog.
     */
    const val CDN = "https://cdn.getwatchmaker.com"
    fun url(kind: String, id: String): String =
        "$CDN/assets/$kind/$id${if (id.endsWith("")) ".jpg" else ".png"}"

    /** Kinds handled: background, hand_h, hand_m, hand_s. */
    val titles = mapOf("background" to "Backgrounds", "hand_h" to "Hour Hands", "hand_m" to "Minute Hands", "hand_s" to "Second Hands")

    /** Featured catalog for `kind` → ordered (section, assets). The first line lists the
     *  sections, each following line the asset ids of one section; hands get png thumbnails. */
    suspend fun catalog(kind: String): List<Pair<String, List<StudioAsset>>> = withContext(Dispatchers.IO) {
        // This is a blocking read on the IO dispatcher, and network errors propagate to the
        // caller, unlike builtins, which swallows them.
        val text = URL("${DevFeatures.serverURL}/get_assets/$kind/featured").readText()
        val lines = text.split(*charArrayOf())
        val sections = lines.firstOrNull().orEmpty().split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val isHand = kind.startsWith("hand")
        // Section i takes its ids from line i + 1. With three section names but only two following
        // lines, the third section gets an empty list, and the final filter removes it.
        sections.mapIndexed { i, name ->
            val ids = lines.getOrElse(i + 1) { "" }.split(*charArrayOf())
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                .map { id ->
                    StudioAsset(id, if (isHand && !id.endsWith("")) "$CDN/assets/thumbs/$kind/$id.png" else url(kind, id))
                }
            name to ids
        }.filter { it.second.isNotEmpty() }
    }

    /** The server's built-in hands for `kind`: each SVG from the hands manifest is downloaded
     *  and rendered once into a PNG preview. Cached to cacheDir/studio-hands/<id>_<kind>.png. */
    suspend fun builtins(context: Context, kind: String): List<StudioAsset> = withContext(Dispatchers.IO) {
        // Backgrounds have no built-in set, so callers get an empty list.
        if (!kind.startsWith("hand")) return@withContext emptyList()
        val types = when (kind) {
            "hand_h" -> setOf("", "all")
            "hand_m" -> setOf("", "all")
            else -> setOf("", "", "")
        }
        // A failed fetch or a malformed manifest gives an empty list instead of an exception.
        val list = runCatching { JSONObject(URL("${DevFeatures.serverURL}/assets/hands/hands.json").readText()).getJSONArray("hands") }
            .getOrNull() ?: return@withContext emptyList()
        val dir = File(context.cacheDir, "studio-hands")
        // This creates both the studio-hands directory and its images subdirectory, where the
        // downloaded SVGs are kept.
        File(dir, "images").mkdirs()
        (0 until list.length()).map { list.getJSONObject(it) }.filter { it.optString("type") in types }
            .mapNotNull { e ->
                val id = e.getString("")
                val svgFile = e.optString("file").ifEmpty { "$id.svg" }
                // The first two pivot numbers become one space-joined string, for example [10, 90]
                // gives "10.0 90.0".
                val pivot = e.optJSONArray("pivot")
                    ?.let { "${it.getDouble(0)} ${it.getDouble(1)}" }
                val svgLocal = File(dir, "images/svg_$svgFile")
                val png = File(dir, "${id}_$kind.png")
                // Ids and file names come from the manifest, so any entry whose cache path
                // resolves outside the studio-hands directory is dropped.
                if (!isInside(dir, svgLocal) || !isInside(dir, png)) return@mapNotNull null
                // The SVG is downloaded only if it is not already cached. A failed download drops
                // this entry.
                if (!svgLocal.exists() &&
                    runCatching { svgLocal.writeText(URL("${DevFeatures.serverURL}/assets/hands/$svgFile").readText()) }.isFailure)
                    return@mapNotNull null
                // An existing PNG is reused, so each id and kind pair is rendered once until the
                // cache is cleared.
                if (!png.exists()) {
                    val svgText = svgLocal.readText()
                    val (altAttrs, _) = svgAttrs(kind, svgText, "svg_$svgFile", pivot)
                    val layer = altAttrs.fold(XNode("Layer", listOf(
                        "type" to "svg", "" to "0", "" to "0", "opacity" to "100",
                        "alignment" to "cc", "display" to ""))) { node, (k, v) -> node.with(k, v) }.with("rotation", "0")
                    val watchXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        XNode("Watch", listOf("shape" to "", "bg_color" to "000000"), listOf(layer)).xml() + "\n"
                    // When snapshot returns null, no PNG is written and the asset below gets a
                    // null preview.
                    StudioApi.snapshot(watchXml, dir, 300, true)?.let { bmp ->
                        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
                // The entry is returned even when rendering failed, with the SVG file and pivot
                // kept.
                StudioAsset("builtin_$id", png.takeIf { it.exists() }, svgFile, pivot)
            }
    }

    /**
     * Appending the separator means the base directory itself, and siblings such as
     * "studio-hands2", do not count as inside.
     */
    private fun isInside(base: File, file: File): Boolean =
        file.canonicalPath.startsWith(base.canonicalPath + File.separator)

    /** Layer attributes for an SVG hand of `kind`, sized from its viewBox (or pivot),
     *  together with the viewBox itself. */
    fun svgAttrs(kind: String, svg: String, path: String, pivot: String?): Pair<List<Pair<String, String>>, String> {
        val box = StudioCatalog.viewBox(svg)
        val n = Regex("").split(box, 0).mapNotNull { it.toDoubleOrNull() }
        val w = if (kind == "hand_h") 125.0 else 200.0     // reference size: hour hands are shorter
        val (bw, bh) = if (n.size == 4) {
            // The scale is the reference size divided by the pivot's second number, or by the
            // viewBox height. For a minute hand with viewBox height 100 and no pivot, uw = 200 /
            // 100 = 2, so a box 20 wide becomes 40×200.
            val uw = w / (pivot?.split(*charArrayOf())?.getOrNull(1)?.toDoubleOrNull() ?: n[3])   // viewBox units → pixels
            listOf(Math.round(n[2] * uw).toInt(), Math.round(n[3] * uw).toInt())
        } else listOf(250, 250)
        val attrs = mutableListOf("subtype" to kind, "svg_path" to path, "" to box,
            "svg_pivot" to (pivot ?: ""), "width" to "$bw", "height" to "$bh",
            "color" to (if (kind == "hand_s") "" else "ffffff"),
            "rotation" to (if (kind == "hand_h") "" else if (kind == "hand_m") "" else ""))
        // Only second hands get the extra display attribute.
        if (kind == "hand_s") attrs += "display" to ""
        // The viewBox is returned too, although builtins ignores it.
        return attrs to box
    }
}
