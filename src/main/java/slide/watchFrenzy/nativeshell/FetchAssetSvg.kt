/*
 * Downloads an asset's hand SVG from the dev server's /assets/hands/ path and decodes it as UTF-8
 * text.
 */
package slide.watchFrenzy.nativeshell

import java.net.URL

import kotlin.io.readBytes
import kotlin.text.Charsets

import slide.watchFrenzy.DevFeatures

internal suspend fun fetchAssetSvg(asset: StudioAsset): String? {
    var text: String? = null
    try {
        val svgURL = URL(DevFeatures.serverURL + "/assets/hands/" + asset.svg)
        val bytes = svgURL.readBytes()
        text = String(bytes, Charsets.UTF_8)
    } catch (e: Throwable) { text = null }
    return text
}
