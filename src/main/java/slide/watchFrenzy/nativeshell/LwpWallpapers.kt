package slide.watchFrenzy.nativeshell

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

// Picks a wallpaper thumbnail per face from the server list, cached after the first non-empty load.
internal object LwpWallpapers {
    private var list: List<String>? = null
    suspend fun pick(faceId: String): String? = withContext(Dispatchers.IO) {
        // Failed or empty loads leave the list null, so the next pick retries the request.
        list = list ?: runCatching {
            val u = "${DevFeatures.serverURL}/api/wallpapers?user=rJorPciAg&limit=60"
            val arr = JSONObject(URL(u).readBytes().decodeToString()).getJSONArray("wallpapers")
            List(arr.length()) { arr.getJSONObject(it).getString("thumb_url") }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        // floorMod keeps the index non-negative, so a face id maps to the same entry while the
        // list stays unchanged.
        list?.let { it[Math.floorMod(faceId.hashCode(), it.size)] }
    }
}
