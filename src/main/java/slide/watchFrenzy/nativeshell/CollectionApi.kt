package slide.watchFrenzy.nativeshell

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Collection (watch pack) management.
 *
 * Create/edit a pack goes to the `api/packs` endpoints; the author is set
 * explicitly on every save.
 */
object CollectionApi {

    data class Pack(
        val id: String,
        val name: String,
        val description: String,
        val slug: String,
        val items: List<String>,
    )

    private fun call(method: String, path: String, body: JSONObject? = null, timeout: Int = 15_000): Pair<Int, JSONObject> {
        val c = URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = timeout
        c.setRequestProperty("x-device-type", "wear")
        ShellApi.authorize(c)
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = c.responseCode
        /**
         * For non-2xx codes the body is read from the error stream, which may be null; that case
         * is read as an empty body.
         */
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        /**
         * The status code is always returned, and a body that is empty or not a JSON object
         * becomes an empty JSONObject, so callers branch on the code.
         */
        return code to (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
    }

    private fun JSONObject.optText(key: String): String {
        // optString renders a JSON null as the text "null", so that text is mapped to an empty
        // string here.
        val v = optString(key); return if (v == "null") "" else v
    }

    /** Editable pack, or null when the pack can't be read/accessed. */
    suspend fun pack(id: String): Pack? = withContext(Dispatchers.IO) {
        runCatching {
            val (code, json) = call("GET", "api/packs/$id")
            // A missing "pack" object yields null whatever the status code; only then is a non-200
            // status rejected, so both checks must pass.
            val pack = json.optJSONObject("pack") ?: return@runCatching null
            if (code != 200) return@runCatching null
            val itemsArr = pack.optJSONArray("items") ?: JSONArray()
            Pack(
                id = pack.optText("pack_id"),
                name = pack.optText("pack_name"),
                description = pack.optText("description"),
                slug = pack.optText("slug"),
                items = (0 until itemsArr.length()).map { itemsArr.getString(it) }.filter { it.isNotBlank() },
            )
        }.getOrNull()
    }

    /** true=free, false=taken, null=unknown. */
    suspend fun slugAvailable(slug: String): Boolean? = withContext(Dispatchers.IO) {
        runCatching {
            val (code, json) = call("GET", "api/packs/check-slug?slug=${URLEncoder.encode(slug, "UTF-8")}")
            if (code != 200) null else json.optBoolean("available")
        }.getOrNull()
    }

    /** The signed-in user's faces for the creation picker; empty when signed out or on failure. */
    suspend fun myFaces(): List<Face> {
        // A signed-out user gets an empty list without any network call.
        val myId = ShellApi.myUserId() ?: return emptyList()
        return runCatching { ShellApi.byAuthor(myId).second }.getOrElse { emptyList() }
    }

    /** Public face search, up to 100 results, most recent first. */
    suspend fun search(q: String): List<Face> = withContext(Dispatchers.IO) {
        runCatching {
            // The status code is ignored here: an error body has no "previews" array, so it yields
            // an empty list.
            val (_, json) = call("GET", "api/search/suggest?q=${URLEncoder.encode(q, "UTF-8")}&device=wear&limit=100&strict=1&sort=recent")
            val previews = json.optJSONArray("previews") ?: JSONArray()
            (0 until previews.length()).map { previews.getJSONObject(it) }
                .map { p ->
                    val id = p.optString("id")
                    // The title falls back to the name when blank; the 0 and null arguments are
                    // fixed for every search result.
                    Face(id, p.optString("title").ifBlank { p.optString("name") }, p.optString("shape"), 0, null)
                }
        }.getOrElse { emptyList() }
    }

    /**
     * Create (id == null) or edit (id != null) a pack. The caller is set as
     * author. On create the slug is sent explicitly (null when unset); in
     * studio mode the given slug is sent, empty meaning null.
     * Returns (packId, slug).
     */
    suspend fun save(id: String?, name: String, description: String, slug: String?, items: List<String>, studio: Boolean): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val userId = ShellApi.myUserId() ?: throw IllegalStateException("Please sign in")
                val body = JSONObject()
                    .put("pack_name", name)
                    .put("description", description.ifEmpty { null } ?: JSONObject.NULL)
                    .put("items", JSONArray(items))
                    .put("shape", "R")
                    .put("author", userId)
                // Studio mode always sends a slug key, even on edit; outside studio an edit omits
                // the key entirely, so the stored slug is left as it is.
                if (studio) {
                    // null and "" are both sent as JSON null
                    body.put("slug", slug?.ifEmpty { null } ?: JSONObject.NULL)
                } else if (id == null) {
                    // On create outside studio the slug is sent explicitly, as JSON null when
                    // unset, rather than left out.
                    body.put("slug", slug?.ifEmpty { null } ?: JSONObject.NULL)
                }
                // id present → PATCH; absent → POST.
                val (method, path) = if (id == null) "POST" to "api/packs" else "PATCH" to "api/packs/$id"
                val (code, json) = call(method, path, body)
                if (code !in 200..299) throw IllegalStateException(
                    json.optString("error").ifBlank { if (id == null) "Failed to create collection" else "Failed to update collection" })
                val pack = json.optJSONObject("pack") ?: JSONObject()
                // On edit, a response without a pack id falls back to the id that was passed in;
                // on create it falls back to an empty string.
                val packId = pack.optString("pack_id").ifBlank { if (id == null) "" else id }
                val slugText = pack.optString("slug")
                // A blank slug or the literal text "null" both become an empty string in the
                // result.
                val slugOut = if (slugText.isNotBlank() && slugText != "null") slugText else null
                packId to (slugOut ?: "")
            }
        }

    /** Upload (or replace) the pack cover. Returns null on success or a
     *  human-readable error string. */
    suspend fun uploadCover(packId: String, jpeg: ByteArray): String? = withContext(Dispatchers.IO) {
        val result = runCatching {
            val body = JSONObject()
                .put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                .put("contentType", "image/jpeg")
            // The cover upload gets a 60 s read timeout instead of the default 15 s, since the
            // whole JPEG is sent Base64-encoded in one JSON body.
            val (code, json) = call("POST", "api/upload/collection-cover?packId=${URLEncoder.encode(packId, "UTF-8")}", body, timeout = 60_000)
            if (code in 200..299) null else json.optString("error").ifBlank { "HTTP $code" }
        }
        // Exceptions are turned into a message string, so this function returns null only when the
        // upload succeeded.
        result.fold(onSuccess = { it }, onFailure = { "request failed: ${it.message ?: "unknown"}" })
    }
}
