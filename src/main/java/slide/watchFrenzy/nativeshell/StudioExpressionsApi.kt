/*
 * Wraps the site's expression HTTP endpoints in suspend functions that run their blocking I/O on
 * Dispatchers.IO. Every request goes through open, so each gets the same base URL, timeouts and
 * authorization; POST requests also pass through post. The read helper turns each response into a
 * status code and body text. A 401 becomes StudioSignInNeeded, and other non-2xx codes become
 * IllegalStateException with the server's error text where it can be found.
 */
package slide.watchFrenzy.nativeshell

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Calls the website's expression endpoints: listing the library, publishing, starring and deleting.
 */
object StudioExpressionsApi {

    /**
     * The path is joined after a slash, so callers pass it without a leading one, for example
     * "api/expressions?limit=100".
     */
    internal fun open(path: String): HttpURLConnection =
        (URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            ShellApi.authorize(this)
        }

    /** Reads the response code and body; a failed request's body comes from the error stream. */
    internal fun HttpURLConnection.read(): Pair<Int, String> {
        val code = responseCode
        // errorStream can be null for a failed response; the body then reads as an empty string.
        val stream = if (code in 200..299) inputStream else errorStream
        return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
    }

    /**
     * Falls back when the text is not a JSON object, has no error field, or the field is blank;
     * for example, {"error":""} yields the fallback.
     */
    internal fun errorOf(text: String, fallback: String): String =
        runCatching { JSONObject(text).optString("error").ifBlank { null } }.getOrNull() ?: fallback

    /** Lists the library. [mine] lists only your own. */
    suspend fun list(mine: Boolean, sort: String = "top"): List<StudioExpression> =
        withContext(Dispatchers.IO) {
            val (code, text) = open(
                if (mine) "api/expressions?mine=1&limit=100"
                else "api/expressions?limit=100&sort=$sort"
            ).read()
            // 401 is matched first, so a sign-in failure is told apart from other failures.
            when (code) {
                401 -> throw StudioSignInNeeded()
                !in 200..299 -> error(errorOf(text, "Failed to load"))
            }
            // A 2xx body must be a JSON array; anything else makes JSONArray throw.
            val array = JSONArray(text)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // A missing star_count reads as 0 and a missing starred as false; a blank
                // attribute_type becomes null.
                StudioExpression(
                    o.str("id"),
                    o.str("name"),
                    o.str("shortcut"),
                    o.str("expression"),
                    o.str("description"),
                    o.str("visibility").ifBlank { "public" },
                    o.str("category").ifBlank { "other" },
                    o.str("attribute_type").ifBlank { null },
                    o.optInt("star_count"),
                    o.optBoolean("starred"),
                    o.str("author"),
                )
            }
        }

    internal fun post(path: String, body: JSONObject?): Pair<Int, String> {
        val connection = open(path)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // A null body is sent as {}; the body must be written before read, because reading the
        // response code sends the request.
        connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
        return connection.read()
    }

    /**
     * Saves the expression. A response carrying an error field counts as a failure.
     */
    suspend fun publish(
        id: String,
        name: String,
        expression: String,
        description: String,
        visibility: String,
        category: String,
        attributeType: String,
        shortcut: String,
    ) = withContext(Dispatchers.IO) {
        val (code, text) = post(
            "api/expression-publish",
            JSONObject()
                .put("expressionId", id)
                .put("name", name)
                .put("expression", expression)
                .put("description", description)
                .put("visibility", visibility)
                .put("category", category)
                .put("attributeType", attributeType)
                .put("shortcut", shortcut)
        )
        when {
            code == 401 -> throw StudioSignInNeeded()
            // A 2xx reply that carries an error field still fails; a body that is not a JSON
            // object counts as success.
            code !in 200..299 || runCatching { JSONObject(text).has("error") }.getOrDefault(false) ->
                error(errorOf(text, "Failed to save"))
        }
        // Makes the function return Unit rather than the value of the when.
        Unit
    }

    /** Toggles the star, returning the new starred state and star count. */
    suspend fun star(id: String): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
        val (code, text) = post("api/expression/$id/star", null)
        when (code) {
            401 -> throw StudioSignInNeeded()
            !in 200..299 -> error("failed")
        }
        val obj = JSONObject(text)
        // starred is required, and getBoolean throws if it is absent; star_count defaults to 0.
        obj.getBoolean("starred") to obj.optInt("star_count")
    }

    /** Deletes the expression. */
    suspend fun delete(id: String) {
        withContext(Dispatchers.IO) {
            // Any non-2xx code here, 401 included, raises IllegalStateException("failed").
            val code = post("api/expression/$id/delete", null).first
            if (code !in 200..299) error("failed")
        }
    }

    /** Reads a string field; a JSON null, which optString returns as the word null, becomes empty. */
    private fun JSONObject.str(key: String): String {
        // For example, {"name": null} reads as "" rather than "null".
        val value = optString(key)
        return if (value == "null") "" else value
    }
}
