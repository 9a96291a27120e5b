package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import slide.watchFrenzy.DevFeatures

/**
 * Featured-banner pack ids for the watch, in server order. Fails as an exception.
 */
internal suspend fun ShellApi.banners(): List<String> = withContext(Dispatchers.IO) {
    // A missing "packIds" key or a malformed body throws to the caller, so no empty list is
    // returned on error.
    val rows = JSONObject(
        ShellApi.get("${DevFeatures.serverURL}/api/featured-banners?device=wear")
    ).getJSONArray("packIds")
    (0 until rows.length()).map { rows.getString(it) }
}
