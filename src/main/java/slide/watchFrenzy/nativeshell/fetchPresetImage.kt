/*
 * Downloads a preset's image from the dev server and passes the bytes to StudioImageImport.save.
 */
package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.URL
import kotlin.io.readBytes
import slide.watchFrenzy.DevFeatures

internal suspend fun fetchPresetImage(preset: StudioSegmentPreset, dir: File): Triple<String, Int, Int>? {
    // Any network or URL error becomes null rather than throwing.
    val bytes = runCatching { URL(DevFeatures.serverURL + preset.src).readBytes() }.getOrNull() ?: return null
    return StudioImageImport.save(bytes, dir)
}
