package slide.watchFrenzy.nativeshell

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The help articles shipped with the app, one JSON file each under assets/help/<id>.json:
 * `{"title": ..., "blocks": [...]}`. A block is an object keyed by its kind: `{"heading": text, "level": 2}`,
 * `{"p": text or spans, "style": "note"}`, `{"bullets": [item...], "ordered": true}` (an item is a text or a
 * block list), `{"image": src, "alt": ..., "width": 0.8}`, `{"callout": [block...], "tone": "green"}`,
 * `{"code": text}`. A span is a text or `{"text", "bold", "italic", "code", "purple", "href"}`.
 */
object HelpArticles {
    /** The article [id], or null when there is none or it can't be read. */
    fun get(context: Context, id: String): HelpDoc? = runCatching {
        // A missing file, malformed JSON, a missing required key or an unknown block kind throws
        // here, and the whole article becomes null.
        val o = JSONObject(context.assets.open("help/$id.json").bufferedReader().use { it.readText() })
        HelpDoc(id, o.getString("title"), blocks(o.getJSONArray("blocks")))
    }.getOrNull()

    private fun blocks(a: JSONArray): List<HelpBlock> = List(a.length()) { block(a.getJSONObject(it)) }

    /**
     * Keys are checked in this order, so an object holding several kinds becomes the first match;
     * an object with none throws.
     */
    private fun block(o: JSONObject): HelpBlock = when {
        o.has("heading") -> HelpBlock.Heading(o.getString("heading"), o.optInt("level", 2))
        o.has("p") -> HelpBlock.Paragraph(spans(o.get("p")), o.optString("style").ifEmpty { null })
        o.has("bullets") -> o.getJSONArray("bullets").let { items ->
            HelpBlock.Bullets(List(items.length()) { i ->
                when (val item = items.get(i)) {
                    is JSONArray -> blocks(item)
                    else -> listOf(HelpBlock.Paragraph(spans(item)))
                }
            }, o.optBoolean("ordered"))
        }
        // Width defaults to 1.0, the whole column; 0.8 fills four fifths of it.
        o.has("image") -> HelpBlock.Image(o.getString("image"), o.optString("alt").ifEmpty { null }, o.optDouble("width", 1.0).toFloat())
        // A missing tone becomes an empty string, which renders as the blue box.
        o.has("callout") -> HelpBlock.Callout(o.optString("tone"), blocks(o.getJSONArray("callout")))
        o.has("code") -> HelpBlock.Code(o.getString("code"))
        else -> throw IllegalArgumentException("Unknown help block $o")
    }

    private fun spans(v: Any): List<HelpSpan> = when (v) {
        is JSONArray -> List(v.length()) { span(v.get(it)) }
        else -> listOf(span(v))
    }

    /**
     * A plain string or number becomes an unstyled span through toString.
     */
    private fun span(v: Any): HelpSpan = if (v is JSONObject) HelpSpan(
        v.getString("text"), v.optBoolean("bold"), v.optBoolean("italic"), v.optBoolean("code"), v.optBoolean("purple"),
        v.optString("href").ifEmpty { null },
    ) else HelpSpan(v.toString(), bold = false, italic = false, code = false, purple = false, href = null)
}
