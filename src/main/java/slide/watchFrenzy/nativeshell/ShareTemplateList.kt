/*
 * Fetches the device's share-template feed on the IO dispatcher and maps each entry to a
 * ShareTemplate.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.shareTemplateList(device: String): List<ShellApi.ShareTemplate> = withContext(Dispatchers.IO) {
    val json = JSONObject(get("${DevFeatures.serverURL}/api/share-templates/feed?device=$device"))
    // A missing templates array yields an empty list rather than an error.
    val arr = json.optJSONArray("templates") ?: JSONArray()
    (0 until arr.length())
        .map { arr.getJSONObject(it) }
        .filter { it.optString("template_id").isNotBlank() }
        .map {
            // Entries with a blank id are already dropped here; width and height default to 1080
            // when absent.
            ShellApi.ShareTemplate(
                it.optString("template_id"),
                it.optString("name"),
                it.optInt("bg_width", 1080),
                it.optInt("bg_height", 1080),
            )
        }
}
