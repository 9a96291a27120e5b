package slide.watchFrenzy.nativeshell

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Authenticated backend calls used by the onboarding flow. [post] blocks, so callers run it off
// the main thread.
internal object OnboardingApi {

    private fun open(path: String): HttpURLConnection {
        val url = URL("${DevFeatures.serverURL}/$path")
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("x-device-type", "wear")
            ShellApi.authorize(this)
        }
    }

    /** POST a JSON body and parse the JSON reply (empty object if the body isn't JSON). */
    fun post(path: String, body: JSONObject): JSONObject {
        val conn = open(path).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Non-2xx replies are read from errorStream; a null stream gives empty text, and thus an
        // empty object.
        val text = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }

    /**
     * Ask the backend which device id matches the watch called [name].
     * Null if the reply carries no device id.
     */
    suspend fun detect(name: String): String? = withContext(Dispatchers.IO) {
        // optString turns a JSON null into the text "null", so both that and empty mean no id.
        post("api/devices/detect", JSONObject().put("deviceName", name))
            .optString("device_id").takeIf { it.isNotEmpty() && it != "null" }
    }

    /** The device catalog from the backend, without Apple Watch entries. */
    suspend fun devices(): List<OnboardDevice> = withContext(Dispatchers.IO) {
        // Unlike post, a non-2xx reply or malformed JSON throws here to the caller.
        val text = open("api/devices").inputStream.bufferedReader().use { it.readText() }
        val array = JSONObject(text).getJSONArray("devices")
        (0 until array.length()).map { array.getJSONObject(it) }
            .map {
                // isNull is true for a missing or null orderPopular, so both become null instead
                // of getInt throwing.
                OnboardDevice(
                    it.getString("sht"),
                    it.getString("lng"),
                    if (it.isNull("orderPopular")) null else it.getInt("orderPopular"),
                )
            }
            .filter { !it.id.startsWith("apple_watch") }
    }

}
