/*
 * Parses one embedded catalogue JSON once, lazily, into add-panel sections, pickers, segment
 * presets, fonts, tag groups and property rows, and turns a chosen option into a Layer XNode
 * through newLayer. The segment helpers read preset segment lists, detect coloured regions in a
 * bitmap, or compute evenly sliced reveal segments, and all three produce the same six-column rows
 * that segmentsNode wraps. The asset and font helpers move files between the optional assetCache
 * directory, a design directory and the server. fetchAssets is the shared cache-first path that
 * prefetchAddAssets and fetchFont build on. assetCache must be set before prefetching, since
 * prefetchAddAssets does nothing while it is null.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Studio catalogue parsed from STUDIO_CATALOG_JSON: add sections, pickers, fonts, rows and layer builders */
object StudioCatalog {
    const val BITMAP_CDN = "https://cdn.fontstore.example/fonts_bm"

    /**
     * Every lazy property and lookup below reads this single parsed object. A malformed catalogue
     * throws on the first access of any of them, and because a lazy initializer that throws is not
     * cached, each later access retries the parse.
     */
    private val json by lazy { JSONObject(STUDIO_CATALOG_JSON) }

    /**
     * Keeps the JSON order of sections and options. The keys title, options, label and attrs are
     * required and throw if absent; assets, more, children, action and gate are optional.
     */
    val sections: List<Pair<String, List<StudioAddOption>>> by lazy {
        val a = json.getJSONArray("addSections")
        (0 until a.length()).map { a.getJSONObject(it) }.map { s ->
            val opts = s.getJSONArray("options")
            s.getString("title") to (0 until opts.length()).map { opts.getJSONObject(it) }.map { o ->
                val assets = o.optJSONObject("assets")
                val more = o.optJSONArray("more")
                val children = o.optJSONArray("children")
                // optString can return a JSON null as the text null, so for action and gate both
                // that text and a blank string count as absent.
                StudioAddOption(
                    o.getString("label"), o.optString("icon"), pairs(o.getJSONObject("attrs")),
                    assets?.let { m -> m.keys().asSequence().associateWith { m.getString(it) } } ?: emptyMap(),
                    o.optString("action").takeIf { it.isNotBlank() && it != "null" },
                    more?.let { m -> (0 until m.length()).map { pairs(m.getJSONObject(it)) } } ?: emptyList(),
                    children?.let { c -> (0 until c.length()).map { pairs(c.getJSONObject(it)) } } ?: emptyList(),
                    o.optString("gate").takeIf { it.isNotBlank() && it != "null" })
            }
        }
    }

    /**
     * Orders keys by their leading letters, then by the whole key, so keys that share a letter
     * prefix stay together. For example x2, y, x10, x1 become x1, x10, x2, y, because the
     * tie-break is plain string order.
     */
    private fun pairs(a: JSONObject): List<Pair<String, String>> {
        return a.keys().asSequence().toList()
            .sortedWith(compareBy<String> { it.takeWhile(Char::isLetter) }.thenBy { it })
            .map { it to a.getString(it) }
    }

    /**
     * A missing pickers object gives an empty map. In each entry a blank image, thumb or svg
     * becomes null, and thumb is base64-decoded into raw bytes, which throws
     * IllegalArgumentException on malformed input.
     */
    val pickers: Map<String, List<StudioPick>> by lazy {
        val p = json.optJSONObject("pickers") ?: return@lazy emptyMap()
        p.keys().asSequence().associateWith { k ->
            val a = p.getJSONArray(k)
            (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                StudioPick(o.getString("label"), o.optString("image").ifBlank { null },
                    o.optString("thumb").ifBlank { null }?.let { Base64.decode(it, Base64.DEFAULT) },
                    o.optString("svg").ifBlank { null },
                    pairs(o.optJSONObject("attrs") ?: JSONObject()))
            }
        }
    }

    /**
     * Any path starting with http, which includes https, is used as it is. Anything else is
     * appended to DevFeatures.serverURL with no separator inserted.
     */
    fun url(path: String): String = if (path.startsWith("http")) path else DevFeatures.serverURL + path

    // Scales the viewBox so its longest side is `longest`; falls back to a square
    fun svgSize(viewBox: String, longest: Double): Pair<Int, Int> {
        // Splitting on both space and comma accepts either separator. A run such as a comma plus a
        // space yields empty pieces that mapNotNull drops, so 0, 0, 24, 24 still parses to four
        // numbers.
        val p = viewBox.split(' ', ',').mapNotNull { it.toDoubleOrNull() }
        if (p.size != 4 || p[2] <= 0 || p[3] <= 0) return longest.toInt() to longest.toInt()
        val scale = longest / maxOf(p[2], p[3])
        // Example: viewBox 0 0 200 100 with longest 50 gives a scale of 0.25 and a size of 50 by
        // 25.
        return Math.round(p[2] * scale).toInt() to Math.round(p[3] * scale).toInt()
    }

    // viewBox from an SVG root, deriving from width/height (default 100) when it has none
    fun viewBox(svg: String): String {
        // A quoted viewBox anywhere in the text is used as soon as it is found. Only when there is
        // none does the code fall back to width and height.
        Regex("""viewBox="([^"]+)"""").find(svg)?.let { return it.groupValues[1] }
        fun num(name: String): String? =
            Regex("$name=\"([0-9.]+)").find(svg)?.groupValues?.get(1)
        val w = num("width") ?: "100"
        val h = num("height") ?: "100"
        return "0 0 $w $h"
    }
    /**
     * Reuses imageName's six random characters, giving a name such as svg_k3x9qa.svg.
     */
    fun svgName(): String = imageName("svg").replace("img_", "svg_")

    /**
     * Each segment array has every element turned into text, so numbers and strings both end up as
     * strings. They stay in the column order segmentsNode expects: order, colour, x, y, w, h.
     */
    val segmentPresets: List<StudioSegmentPreset> by lazy {
        val a = json.optJSONArray("segmentPresets") ?: return@lazy emptyList()
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val segs = o.getJSONArray("segments")
            StudioSegmentPreset(o.getString("id"), o.getString("kind"), o.getString("name"), o.getString("src"),
                o.getInt("width"), o.getInt("height"),
                (0 until segs.length()).map { segs.getJSONArray(it) }
                    .map { s -> (0 until s.length()).map { s.get(it).toString() } })
        }
    }

    // segmentsLayer wraps a preset's segments as a Segments Layer at the asset's display size
    fun segmentsLayer(p: StudioSegmentPreset, path: String): XNode {
        // Bars get a fixed width of 220 and a proportional height, so a 440 by 60 source gives 220
        // by 30. Other kinds fit the longer side to 100, so 300 by 150 gives 100 by 50. maxOf(1,
        // ...) keeps very thin sources from rounding to zero.
        val sz = if (p.kind == "bar")
            220 to maxOf(1, Math.round(220.0 * p.height / p.width).toInt())
        else {
            val scale = 100 / maxOf(p.width, p.height).toDouble()
            maxOf(1, Math.round(p.width * scale).toInt()) to
                maxOf(1, Math.round(p.height * scale).toInt())
        }
        // Reveal presets get white colours, a lower outside opacity and two extra reveal settings,
        // which reslice later reads back.
        val reveal = p.kind == "reveal"
        val attrs = listOf(
            "type" to "segments", "segmentation" to p.kind, "path" to path,
            "width" to "${sz.first}", "height" to "${sz.second}",
            "original_width" to "${p.width}", "original_height" to "${p.height}",
            "pct_complete" to "{drss} / 3.6",
            "color" to if (reveal) "ffffff" else "e00c25",
            "color2" to if (reveal) "ffffff" else "05222b",
            "outside_opacity" to (if (reveal) "40" else "100")
        ) + if (reveal) listOf("reveal_direction" to "CW", "reveal_count" to "12") else emptyList()
        // For example, kind bar gives the name Bar Segments.
        val label = "${p.kind.replaceFirstChar { it.uppercase() }} Segments"
        // These attrs are applied after newLayer's base attributes. The Segments child is attached
        // afterwards because newLayer builds a node with no children.
        return newLayer(StudioAddOption(label, "", attrs, emptyMap(), null))
            .copy(children = listOf(segmentsNode(p.segments)))
    }

    /**
     * Each inner list needs at least six entries, or the indexed read throws; any entries past the
     * sixth are ignored.
     */
    fun segmentsNode(segs: List<List<String>>): XNode {
        val children = segs.map { seg ->
            XNode("Segment", listOf(
                "order" to seg[0], "srcColor" to seg[1], "x" to seg[2],
                "y" to seg[3], "w" to seg[4], "h" to seg[5]
            ))
        }
        return XNode("Segments", emptyList(), children)
    }

    // reslice rebuilds a reveal Segments node from its settings, the rest pass through
    fun reslice(l: XNode): XNode {
        // Non-reveal layers, and layers without a parseable original size, come back as the same
        // instance, unchanged.
        if (l.get("segmentation") != "reveal") return l
        val ow = l.get("original_width")?.toIntOrNull() ?: return l
        val oh = l.get("original_height")?.toIntOrNull() ?: return l
        val dir = l.get("reveal_direction") ?: "CW"
        // reveal_count may be stored as a decimal, so it is parsed as a double and rounded; for
        // example 7.6 gives 8. revealSegments then clamps the result.
        val count = l.get("reveal_count")?.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 12
        val segs = revealSegments(ow, oh, dir, count)
        // Other children are kept, and the rebuilt Segments node is appended last, so repeated
        // calls never pile up several Segments children.
        val kept = l.children.filterNot { it.name == "Segments" }
        return l.copy(children = kept + segmentsNode(segs))
    }

    // detectSegments finds opaque colour segments: the dominant border colour is the background,
    // pixels far enough from it are foreground, and each connected foreground region of at least
    // 50 pixels becomes a segment with its dominant colour and bounds.
    fun detectSegments(bmp: Bitmap, kind: String): List<List<String>> {
        // The whole image is read into one ARGB int array, indexed as y * w + x, and every later
        // step works on it.
        val w = bmp.width; val h = bmp.height; val n = w * h
        val px = IntArray(n); bmp.getPixels(px, 0, w, 0, 0, w, h)
        fun a(p: Int) = p ushr 24
        fun r(p: Int) = (p shr 16) and 0xff
        fun g(p: Int) = (p shr 8) and 0xff
        fun b(p: Int) = p and 0xff
        // key buckets a colour by the top five bits of each channel into a 15-bit value.
        // Near-identical shades tally together, while the per-channel sums still give an exact
        // average.
        fun key(p: Int) = ((r(p) shr 3) shl 10) or ((g(p) shr 3) shl 5) or (b(p) shr 3)
        // background is the dominant opaque colour across the border ring
        val ring = ArrayList<Int>(2 * (w + h) + 1)
        // The top and bottom rows include the corners. The side columns skip rows 0 and h - 1 so
        // the corners are not counted twice.
        for (x in 0 until w) { ring.add(x); ring.add((h - 1) * w + x) }
        for (y in 1 until h - 1) { ring.add(y * w); ring.add(y * w + w - 1) }
        val tally = HashMap<Int, IntArray>()
        var clear = 0
        for (i in ring) {
            // An alpha below 16 counts as transparent, both here and in the foreground test.
            if (a(px[i]) < 16) { clear++; continue }
            val t = tally.getOrPut(key(px[i])) { IntArray(4) }
            t[0]++; t[1] += r(px[i]); t[2] += g(px[i]); t[3] += b(px[i])
        }
        val top = tally.values.maxByOrNull { it[0] }
        // There is no background when more than a quarter of the ring is transparent, or when the
        // top bucket covers less than half the ring; every non-transparent pixel is then
        // foreground. For example, a 100 by 100 image has a ring of 396 indices, so the top bucket
        // needs at least 198.
        val bg: DoubleArray? = if (clear * 4 > ring.size || top == null || top[0] * 2 < ring.size) null
            else doubleArrayOf(top[1].toDouble() / top[0], top[2].toDouble() / top[0], top[3].toDouble() / top[0])
        // A pixel is foreground when its RGB distance from the averaged background exceeds 24. The
        // distance is compared squared to avoid a square root.
        val thr2 = 24 * 24
        val isFG = BooleanArray(n) { i ->
            if (a(px[i]) < 16) false
            else if (bg == null) true
            else {
                val dr = r(px[i]) - bg[0]; val dg = g(px[i]) - bg[1]; val db = b(px[i]) - bg[2]
                dr * dr + dg * dg + db * db > thr2
            }
        }
        // 8-connected flood fill labels each foreground region
        val labels = IntArray(n) { -1 }
        class Found(val color: String, val x: Int, val y: Int, val w: Int, val h: Int, val cx: Double, val cy: Double)
        val found = ArrayList<Found>()
        // An explicit stack instead of recursion keeps large regions from overflowing the call
        // stack. A pixel can be pushed more than once, so each pop checks its label again.
        val stack = ArrayDeque<Int>()
        var count = 0
        for (start in 0 until n) {
            if (!isFG[start] || labels[start] != -1) continue
            val label = count; count++
            val colors = HashMap<Int, IntArray>()
            var size = 0; var sx = 0.0; var sy = 0.0
            var minX = w; var minY = h; var maxX = 0; var maxY = 0
            stack.addLast(start)
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                if (labels[i] != -1 || !isFG[i]) continue
                labels[i] = label
                val x = i % w; val y = i / w
                size++; sx += x; sy += y
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                val t = colors.getOrPut(key(px[i])) { IntArray(4) }
                t[0]++; t[1] += r(px[i]); t[2] += g(px[i]); t[3] += b(px[i])
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx in 0 until w && ny in 0 until h && labels[ny * w + nx] == -1 && isFG[ny * w + nx])
                        stack.addLast(ny * w + nx)
                }
            }
            // Regions under 50 pixels are still labelled, so they are not revisited, but they are
            // dropped and never become segments.
            if (size < 50) continue
            // The region's colour is the average of its most common bucket rather than of every
            // pixel, so blended edge pixels do not tint it. The !! holds because every region has
            // at least one pixel.
            val c = colors.values.maxByOrNull { it[0] }!!
            val hex = "%02x%02x%02x".format(
                Math.round(c[1].toDouble() / c[0]),
                Math.round(c[2].toDouble() / c[0]),
                Math.round(c[3].toDouble() / c[0]))
            found.add(Found(hex, minX, minY, maxX - minX + 1, maxY - minY + 1, sx / size, sy / size))
        }
        // bars read left to right, other kinds clockwise from twelve o'clock around the image centre
        val blobs = if (kind == "bar") found.sortedBy { it.cx }
            else found.sortedBy { (Math.atan2(it.cx - w / 2.0, h / 2.0 - it.cy) + 2 * Math.PI) % (2 * Math.PI) }
        // Order numbers are the 1-based positions in the sorted list.
        return blobs.mapIndexed { i, blob ->
            listOf("${i + 1}", blob.color, "${blob.x}", "${blob.y}", "${blob.w}", "${blob.h}")
        }
    }
    fun revealSegments(width: Int, height: Int, direction: String, count: Int): List<List<String>> {
        // The requested count is clamped to the range 2 to 120.
        val n = count.coerceIn(2, 120)
        // In clockwise reveals every slice covers the full image rect; only the order and the __rv
        // placeholder colour differ.
        if (direction == "CW")
            return (0 until n).map { i ->
                listOf("${i + 1}", "__rv$i", "0", "0", "$width", "$height")
            }
        val horiz = direction == "LtoR" || direction == "RtoL"
        // Example: width 100, count 3, LtoR gives len 33.33 and slices starting at 0, 33 and 67
        // with spans 33, 34 and 33. Rounding each edge rather than each span covers the whole
        // width with no gaps.
        val len = (if (horiz) width else height).toDouble() / n
        return (0 until n).map { i ->
            val s = if (direction == "LtoR" || direction == "TtoB") i else n - 1 - i
            val lo = Math.round(s * len).toInt()
            val span = maxOf(1, Math.round((s + 1) * len).toInt() - lo)
            if (horiz) listOf("${i + 1}", "__rv$i", "$lo", "0", "$span", "$height")
            else listOf("${i + 1}", "__rv$i", "0", "$lo", "$width", "$span")
        }
    }

    /**
     * Categories come out in this fixed order, and any the catalogue lacks are skipped. Keys other
     * than these five are ignored.
     */
    val fonts: List<Pair<String, List<String>>> by lazy {
        val f = json.getJSONObject("fonts")
        listOf("sans-serif", "serif", "fixed-width", "lcd", "other").mapNotNull { c ->
            f.optJSONArray(c)?.let { a -> c to (0 until a.length()).map { a.getString(it) } }
        }
    }

    /**
     * A name listed under several categories resolves to the first in that order. An unknown name
     * gives null, which makes fetchFont do nothing.
     */
    fun fontCategory(name: String): String? = fonts.firstOrNull { name in it.second }?.first

    val tagGroups: List<StudioTagGroup> by lazy {
        val a = json.getJSONArray("tagGroups")
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val tags = o.getJSONArray("tags")
            StudioTagGroup(o.getString("name"), o.optString("icon"),
                (0 until tags.length()).map { tags.getJSONObject(it) }
                    .map { it.getString("tag") to it.optString("desc") })
        }
    }

    /**
     * An unknown key gives an empty list, but a catalogue with no choices object throws. Only the
     * first two items of each entry are read here.
     */
    fun choices(key: String): List<Pair<String, String>> =
        json.getJSONObject("choices").optJSONArray(key)?.let { a ->
            (0 until a.length())
                .map { a.getJSONArray(it) }
                .map { it.getString(0) to it.getString(1) }
        } ?: emptyList()

    // choiceList names the choice list a prop row uses, falling back to the key itself
    fun choiceList(key: String, type: String): String {
        // Only the first row with a matching key in the type's list is consulted. No row, or a
        // blank list field, falls back to the key itself.
        val row = json.optJSONObject("propRows")?.optJSONArray(type)
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("key") == key } }
            ?: return key
        return row.optString("list").ifBlank { key }
    }
    fun choices(key: String, type: String): List<Pair<String, String>> = choices(choiceList(key, type))

    // conditional row lists with wear flags and value conditions
    fun propRows(type: String, l: XNode, apple: Boolean, common: Boolean? = null): List<StudioRow> {
        fun list(array: JSONArray?): List<JSONObject> =
            array?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        // common picks the source. true gives only the shared rows, false only the type's own
        // rows, and null gives both, with the type rows first.
        val typed = if (common == true) emptyList() else
            list(json.optJSONObject("propRows")?.optJSONArray(type))
        val shared = if (common == false) emptyList() else {
            list(json.optJSONArray("commonProps")).filter { row ->
                val applies = row.optJSONArray("types")
                // A shared row with a types array applies only to the types it lists. Without one,
                // it applies to every type except group.
                if (applies != null) (0 until applies.length()).any { applies.getString(it) == type }
                else type != "group"
            }
        }
        return (typed + shared).mapNotNull { r ->
            if (r.optBoolean("wear") && apple) return@mapNotNull null
            // Each key in when lists its allowed values, and every key must match. A missing
            // attribute compares as the empty string, so listing "" lets an unset attribute pass.
            r.optJSONObject("when")?.let { cond ->
                if (!cond.keys().asSequence().all { k ->
                        val vs = cond.getJSONArray(k)
                        (0 until vs.length()).any { vs.getString(it) == (l.get(k) ?: "") }
                    }) return@mapNotNull null
            }
            // row returns null when the key is missing, and mapNotNull drops those rows too.
            row(r)
        }
    }

    fun shaderRows(shader: String): List<StudioRow> =
        json.optJSONObject("shaders")?.optJSONArray(shader)?.let { a ->
            (0 until a.length()).mapNotNull { row(a.getJSONObject(it)) }
        } ?: emptyList()

    // shaderDefaults pairs each shader row key with its default value
    fun shaderDefaults(shader: String): List<Pair<String, String>> =
        json.optJSONObject("shaders")?.optJSONArray(shader)?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { it.getString("key") to it.opt("def").toString() }
        } ?: emptyList()

    private fun row(r: JSONObject): StudioRow? {
        val key = r.optString("key").ifBlank { return null }
        val label = r.optString("label")
        // def is the text form of whatever JSON value is stored, so the number 5 becomes 5, and a
        // missing def becomes empty.
        val def = r.opt("def")?.toString() ?: ""
        // Any other kind, including a missing one, becomes a Formula row. Stepper bounds default
        // to 0 and 100, and its value falls back to 0 when def is not numeric. Action keys lose
        // one leading @.
        return when (r.optString("kind")) {
            "colour" -> StudioRow.Colour(label, key)
            "font" -> StudioRow.Font(label, key)
            "choice" -> StudioRow.Choice(label, key, def)
            "stepper" -> StudioRow.Stepper(label, key,
                r.optDouble("min", 0.0).toFloat(), r.optDouble("max", 100.0).toFloat(), def.toFloatOrNull() ?: 0f)
            "action" -> StudioRow.Action(label, key.removePrefix("@"))
            "list" -> StudioRow.ListRow(label, key, r.optString("spec"))
            else -> StudioRow.Formula(label, key)
        }
    }
    /**
     * index comes from the field's i entry, and min and max default to 0 and 100.
     */
    data class ListField(val index: Int, val label: String, val kind: String,
        val options: List<Pair<String, String>>, val min: Int, val max: Int)
    // listSpec returns a list spec's default value and its per-item fields
    fun listSpec(name: String): Pair<String, List<ListField>> {
        /**
         * An unknown spec name gives an empty default and no fields. A spec without fields still
         * returns its default.
         */
        val spec = json.optJSONObject("listSpecs")?.optJSONObject(name) ?: return "" to emptyList()
        val fields = spec.optJSONArray("fields")
        val def = spec.optString("default")
        return def to (fields?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()).map { f ->
            val options = f.optJSONArray("options")
                ?.let { a ->
                    (0 until a.length()).map { a.getJSONArray(it) }
                        .map { it.getString(0) to it.getString(1) }
                } ?: emptyList()
            ListField(f.optInt("i"), f.optString("label"), f.optString("kind"), options,
                f.optInt("min", 0), f.optInt("max", 100))
        }
    }
    // choiceExtra returns the third column of a choice entry, if it has one
    fun choiceExtra(key: String, value: String): String? =
        json.getJSONObject("choices").optJSONArray(key)
            ?.let { a -> (0 until a.length()).map { a.getJSONArray(it) }
                .firstOrNull { it.getString(0) == value && it.length() > 2 }
                ?.getString(2) }

    /**
     * Every layer starts from the base attributes below, then applies attrs (the option's own by
     * default) and then extra, in that order, through with. The id is the current millisecond
     * clock plus seq, so two layers built in the same millisecond share an id unless their seq
     * values differ.
     */
    fun newLayer(o: StudioAddOption, extra: List<Pair<String, String>> = emptyList(),
                 attrs: List<Pair<String, String>> = o.attrs, seq: Int = 0): XNode {
        var l = XNode("Layer", emptyList())
        (listOf(
            "id" to "layer_${System.currentTimeMillis() + seq}", "type" to "", "name" to o.label,
            "x" to "0", "y" to "0", "gyro" to "0", "rotation" to "0", "skew_x" to "0", "skew_y" to "0",
            "anim_scale_x" to "100", "anim_scale_y" to "100", "opacity" to "100",
            "alignment" to "cc", "color" to "ffffff", "display" to "bd"
        ) + attrs + extra).forEach { (k, v) -> l = l.with(k, v) }
        return l
    }

    val libraryBitmapFonts: List<String> by lazy {
        json.optJSONArray("bitmapFonts")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    }

    // Downloads are mirrored into this disk cache when it is set
    @Volatile
    var assetCache: File? = null

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, flattening a path into one file name in the cache root. For example,
     * /fonts/serif/A b.ttf becomes _fonts_serif_A_b.ttf.
     */
    internal fun cached(src: String): File? =
        assetCache?.let { File(it, src.replace(Regex("[^A-Za-z0-9._-]"), "_")) }

    /**
     * Any exception, such as a network or file error, turns into false.
     */
    internal fun download(src: String, to: File): Boolean = runCatching {
        val u = if (src.startsWith("http")) src else "${DevFeatures.serverURL}$src"
        val c = URL(u).openConnection() as HttpURLConnection
        // A non-200 status returns false from download at once and leaves the target untouched.
        if (c.responseCode != 200) return false
        to.parentFile?.mkdirs()
        // The body goes to a .part file that is then renamed, so the target name only appears
        // after the copy finishes. The rename's success becomes the return value.
        val tmp = File("${to.path}.part")
        c.inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        tmp.renameTo(to)
    }.getOrDefault(false)

    // Cache-first, download missing files in parallel, failures vanish
    suspend fun fetchAssets(assets: Map<String, String>, dir: File) {
        // Everything runs on the IO dispatcher with one async job per asset. awaitAll suspends
        // until every job has finished.
        withContext(Dispatchers.IO) {
            assets.map { (rel, src) ->
                val target = File(dir, rel)
                async {
                    when {
                        // A file already present in the target directory is never fetched again or
                        // overwritten.
                        target.exists() -> Unit
                        else -> {
                            val c = cached(src)
                            // A cache hit is copied rather than downloaded. If that copy fails,
                            // the error is swallowed and no download is attempted.
                            if (c?.exists() == true) runCatching {
                                target.parentFile?.mkdirs()
                                c.copyTo(target, overwrite = false)
                            }
                            else if (download(src, target)) {
                                // Only fresh downloads are mirrored back into the cache, and only
                                // while a cache directory is set.
                                if (c != null) runCatching {
                                    c.parentFile?.mkdirs(); target.copyTo(c, overwrite = false)
                                }
                            }
                        }
                    }
                }
            }.awaitAll()
        }
    }

    // prefetchAddAssets downloads every add option's assets and the library bitmap fonts into the asset cache
    suspend fun prefetchAddAssets() {
        withContext(Dispatchers.IO) {
            val cache = assetCache ?: return@withContext
            // runCatching ends the prefetch quietly on any error, including a catalogue parse
            // failure. Options are fetched one after another, and each option's own files in
            // parallel.
            runCatching {
                sections.flatMap { it.second }
                    .filter { it.assets.isNotEmpty() }
                    .forEach { fetchAssets(it.assets, cache) }
                libraryBitmapFonts.forEach {
                    fetchAssets(mapOf("fonts_bm/$it.fnt" to "$BITMAP_CDN/$it.fnt",
                        "fonts_bm/$it.png" to "$BITMAP_CDN/$it.png"), cache)
                }
            }
        }
    }

    suspend fun fetchFont(name: String, dir: File) {
        // A name with the bm: prefix is a bitmap font. Its .fnt and .png pair is fetched only if
        // the catalogue's bitmapFonts lists it, and this branch never falls through to the
        // TrueType path.
        if (name.startsWith("bm:")) {
            val ref = name.removePrefix("bm:")
            if (ref in libraryBitmapFonts)
                fetchAssets(mapOf(
                    "fonts_bm/$ref.fnt" to "$BITMAP_CDN/$ref.fnt",
                    "fonts_bm/$ref.png" to "$BITMAP_CDN/$ref.png"), dir)
            return
        }
        // Any other name needs a catalogue category, which also forms the server path. For
        // example, a serif font Foo is fetched from /fonts/serif/Foo.ttf and saved as
        // fonts/Foo.ttf.
        val category = fontCategory(name) ?: return
        fetchAssets(mapOf("fonts/$name.ttf" to "/fonts/$category/$name.ttf"), dir)
    }
    /**
     * Copies the design's fonts that are not in the catalogue into the app's private studio-fonts
     * folder, then lists that folder, so fonts from earlier designs stay listed. Both ttf and otf
     * sources are stored under a .ttf name, and existing copies are kept.
     */
    fun fontLibrary(context: Context, dir: File): List<String> {
        val store = File(context.filesDir, "studio-fonts").apply { mkdirs() }
        (File(dir, "fonts").listFiles() ?: emptyArray())
            .filter { it.extension.lowercase() in setOf("ttf", "otf") && it.nameWithoutExtension in designFonts(dir) }
            .forEach { f ->
                val copy = File(store, "${f.nameWithoutExtension}.ttf")
                if (!copy.exists()) runCatching { f.copyTo(copy, overwrite = false) }
            }
        // Only files whose extension is exactly ttf are listed, and their names come back sorted
        // without the extension.
        return store.listFiles()?.filter { it.extension == "ttf" }
            ?.map { it.nameWithoutExtension }?.sorted() ?: emptyList()
    }
    /**
     * Copies a library font into the design only when the design lacks it and the library has it;
     * errors are swallowed.
     */
    fun useLibraryFont(context: Context, name: String, dir: File) {
        val target = File(dir, "fonts/$name.ttf")
        val copy = File(context.filesDir, "studio-fonts/$name.ttf")
        if (!target.exists() && copy.exists()) runCatching {
            target.parentFile?.mkdirs(); copy.copyTo(target, overwrite = false)
        }
    }
    // designFonts names the extracted design fonts not already in the add-panel list
    fun designFonts(dir: File): List<String> {
        // Every font name across all catalogue categories is known, so only fonts absent from the
        // whole catalogue are returned.
        val known = fonts.flatMap { it.second }.toSet()
        return (File(dir, "fonts").listFiles() ?: emptyArray())
            .filter { it.extension.lowercase() in setOf("ttf", "otf") }
            .map { it.nameWithoutExtension }
            .filter { it !in known }.sorted()
    }
    // bitmapFonts names the bitmap fonts in the extracted design as family refs
    fun bitmapFonts(dir: File): List<String> =
        (File(dir, "fonts_bm").listFiles() ?: emptyArray())
            .filter { it.extension in setOf("fnt", "json") }
            .map { "bm:${it.nameWithoutExtension}" }.distinct().sorted()

    // imageName returns a random img_<6 chars>.<ext> name for a new asset
    fun imageName(ext: String): String {
        // With 36 characters over six positions there are 2,176,782,336 possible names.
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return "img_${(1..6).map { chars.random() }.joinToString("")}.$ext"
    }

}
