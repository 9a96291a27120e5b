package slide.watchFrenzy.nativeshell

import android.util.Base64
import org.json.JSONObject

// Uploads the photo first, if any, under a client-generated imageId, then posts the comment;
// content is null when no text was entered. False on any failure.
internal suspend fun ShellApi.postComment(id: String, text: String, photo: ByteArray?): Boolean =
    runCatching { postCommentBody(photo, text, id) }.getOrDefault(false)

private suspend fun postCommentBody(photo: ByteArray?, text: String, id: String): Boolean {
    val imageId: String? = if (photo == null) null else {
        // The client generates the imageId: 10 random alphanumeric characters.
        val generated = (1..10).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
        val upload = JSONObject()
            .put("data", Base64.encodeToString(photo, Base64.NO_WRAP))
            .put("contentType", "image/jpeg")
        // The upload must succeed before the comment is posted, so the comment never references an
        // image that wasn't stored.
        val (code, _) = ShellApi.postJson("api/upload/comment-image?imageId=$generated", upload)
        if (code !in 200..299) return false
        generated
    }
    // Newlines are sent as <br>.
    val content = text.trim().replace("\n", "<br>")
    val (code, _) = ShellApi.postJson(
        "api/comments",
        JSONObject()
            .put("item_id", id)
            .put("content", if (content.isEmpty()) JSONObject.NULL else content)
            .put("image_id", imageId ?: JSONObject.NULL),
    )
    return code in 200..299
}
