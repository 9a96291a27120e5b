/*
 * Fetches the most popular watch faces for one color bucket and keeps only those whose shape is
 * renderable.
 */
package slide.watchFrenzy.nativeshell

import java.net.URLEncoder
import org.json.JSONArray
import slide.watchFrenzy.DevFeatures

/** GET /api/watches/new?device=wear&limit=150&colors=<bucket>&clean=1&sort=popular — renderable faces for a color bucket. */
internal fun ShellApi.byColor(bucket: String): List<Face> {
    // The bucket is URL-encoded so spaces or '&' stay inside the colors value.
    val arr = JSONArray(ShellApi.get("${DevFeatures.serverURL}/api/watches/new?device=wear&limit=150&colors=${URLEncoder.encode(bucket, "UTF-8")}&clean=1&sort=popular"))
    // Faces with other shapes are dropped, so the list can be shorter than the response, or empty.
    return (0 until arr.length()).map { ShellApi.parseFace(arr.getJSONObject(it)) }.filter { it.shape in RENDERABLE_SHAPES }
}
