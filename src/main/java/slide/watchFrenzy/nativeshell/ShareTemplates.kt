/*
 * Reads the same share-template feed as shareTemplateList but keeps only the template ids.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

internal suspend fun ShellApi.shareTemplates(device: String): List<String> = withContext(Dispatchers.IO) {
    val json = JSONObject(get("${DevFeatures.serverURL}/api/share-templates/feed?device=$device"))
    // A missing templates array gives an empty list, and entries with a blank or missing id are
    // filtered out.
    val arr = json.optJSONArray("templates") ?: JSONArray()
    (0 until arr.length())
        .map { arr.getJSONObject(it).optString("template_id") }
        .filter { it.isNotBlank() }
}
