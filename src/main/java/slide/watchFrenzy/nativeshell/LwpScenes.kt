/*
 * Downloads the scene index on the IO dispatcher and parses it into scenes, caching the list once
 * a load succeeds, then maps each face id to one scene whose slug is in BRIGHT_SCENES.
 */
package slide.watchFrenzy.nativeshell

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object LwpScenes {
    private var list: List<LwpScene>? = null

    suspend fun pick(faceId: String): LwpScene? = withContext(Dispatchers.IO) {
        // A failed fetch or parse returns null without setting list, so the next call tries again.
        val all = list ?: runCatching {
            val arr = JSONObject(URL("https://cdn.watchapp.example/lwp/scenes/index.json").readBytes().decodeToString())
                .getJSONArray("scenes")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val d = o.getJSONObject("dial")
                // The missing "up" key defaults to 0.
                LwpScene(
                    o.getString("slug"),
                    listOf("x", "y", "rx", "ry", "rot").map { d.getDouble(it).toFloat() } +
                        d.optDouble("up", 0.0).toFloat()
                )
            }
        }.getOrNull()?.also { list = it } ?: return@withContext null
        // floorMod keeps the index in range for negative hash codes: -7 with 3 scenes gives 2.
        val bright = all.filter { it.slug in BRIGHT_SCENES }
        // Same face always maps to the same bright scene
        if (bright.isEmpty()) null else bright[Math.floorMod(faceId.hashCode(), bright.size)]
    }
}
