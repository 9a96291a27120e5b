package slide.watchFrenzy.nativeshell

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

/**
 * POSTs pre-scaled JPEG `frames` (in order) as multipart form data to the server's
 * share-card endpoint and returns the card image bytes: the raw response body when
 * a single frame is sent, otherwise every frame decoded from the JSON response.
 */
internal suspend fun composeCards(
    template: String,
    shape: String,
    name: String,
    width: Int,
    frames: List<ByteArray>,
): List<ByteArray> = withContext(Dispatchers.IO) {
    // The boundary must not occur inside any part; a nanoTime suffix makes a clash with JPEG bytes
    // or field values unlikely but not impossible.
    val boundary = "wm-" + System.nanoTime()
    val out = java.io.ByteArrayOutputStream()
    fun textPart(s: String) = out.write(s.toByteArray())
    fun field(k: String, v: String) {
        textPart("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
    }
    field("t", template)
    field("shape", shape)
    field("name", name)
    field("w", width.toString())
    frames.forEachIndexed { i, b ->
        textPart("--$boundary\r\nContent-Disposition: form-data; name=\"frame\"; filename=\"f$i.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
        out.write(b); textPart("\r\n")
    }
    textPart("--$boundary--\r\n")
    // The whole body is built in memory first, so request size grows with the number and size of
    // frames.
    val conn = (java.net.URL("${DevFeatures.serverURL}/api/share-card").openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 120000
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    try {
        conn.outputStream.use { it.write(out.toByteArray()) }
        // Any status other than 200, including other 2xx codes, is reported as a failure with the
        // code in the message.
        if (conn.responseCode != 200) throw IllegalStateException("Couldn't make the card (${conn.responseCode})")
        val body = conn.inputStream.use { it.readBytes() }
        // The response shape depends only on how many frames were sent, so an empty frame list
        // takes the JSON branch.
        if (frames.size == 1) {
            listOf(body)   // one frame → raw image
        } else {           // several → { frames: [base64, ...] }
            // Frames come back in the order of the "frames" array, which the caller relies on to
            // match the sent order.
            val arr = JSONObject(String(body)).getJSONArray("frames")
            (0 until arr.length()).map { android.util.Base64.decode(arr.getString(it), android.util.Base64.DEFAULT) }
        }
    } finally { conn.disconnect() }
}
