package slide.watchFrenzy.nativeshell

import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** GET /api/comments?item_id=<id> — comments on a watch. Plain-text rendering (HTML stripped). */
internal fun ShellApi.comments(itemId: String): List<Comment> {
    val arr = org.json.JSONArray(ShellApi.get("${DevFeatures.serverURL}/api/comments?item_id=$itemId"))
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // JSON null content can arrive as the text "null"; it becomes empty text. Below, <br> must
        // become a newline before the general tag strip, or the line breaks would be removed with
        // the other tags.
        val raw = (o.optString("content").takeIf { it != "null" } ?: "")
        // Turn <br> into newlines, strip the remaining tags and decode the common entities
        // so the text reads plainly.
        val text = raw.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'")
        // A blank or "null" author_name shows as "Anonymous"; user_id and created_at pass through
        // unchecked.
        Comment(
            userId = o.optString("user_id"),
            author = o.optString("author_name").takeIf { it.isNotBlank() && it != "null" } ?: "Anonymous",
            text = text,
            // Blank or "null" image_id means the comment has no image.
            imageId = o.optString("image_id").takeIf { it.isNotBlank() && it != "null" },
            createdAt = o.optString("created_at")
        )
    }
}
