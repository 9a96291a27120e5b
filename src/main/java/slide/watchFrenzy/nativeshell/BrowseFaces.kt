package slide.watchFrenzy.nativeshell

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

import slide.watchFrenzy.DevFeatures

/**
 * Catalog browse — GET /api/watches/new (device=wear, clean=1, sort=popular, plus optional
 * features/colors filters) → Face rows, keeping only the shapes we can render. Fails as an
 * exception.
 */
internal suspend fun browseFaces(
    features: Collection<String>,
    color: String?,
): List<Face> = withContext(Dispatchers.IO) {
    val enc: (String) -> String = { URLEncoder.encode(it, "UTF-8") }
    // Features are joined with commas before encoding, so ["a","b"] is sent as features=a%2Cb; an
    // empty set omits the parameter.
    val f = if (features.isEmpty()) "" else "&features=${enc(features.joinToString(","))}"
    val c = if (color != null) "&colors=${enc(color)}" else ""
    val rows = JSONArray(ShellApi.get(
        "${DevFeatures.serverURL}/api/watches/new?device=wear&limit=150&clean=1&sort=popular$f$c"
    ))
    (0 until rows.length()).map { ShellApi.parseFace(rows.getJSONObject(it)) }
        .filter { it.shape in RENDERABLE_SHAPES }
}
