/*
 * Downloads an asset image by kind and id, then passes the bytes to StudioImageImport.save with
 * 1024f; download failures return null.
 */
package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.URL

import kotlin.io.readBytes

internal suspend fun saveAssetImage(kind: String, asset: StudioAsset, dir: File): Triple<String, Int, Int>? {
    val bytes = runCatching { URL(StudioAssets.url(kind, asset.id)).readBytes() }.getOrNull()
    return if (bytes != null) StudioImageImport.save(bytes, dir, 1024f) else null
}
