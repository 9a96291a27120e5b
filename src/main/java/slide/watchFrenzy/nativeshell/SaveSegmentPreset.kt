package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.readBytes

import slide.watchFrenzy.DevFeatures

// Download a segment preset image from the server and save it into the segment folder.
internal suspend fun saveSegmentPreset(preset: StudioSegmentPreset, dir: File): Triple<String, Int, Int>? {
    val bytes = runCatching {
        // preset.src is appended directly to the server URL, so it needs its own leading slash.
        val conn = URL(DevFeatures.serverURL + preset.src).openConnection() as HttpURLConnection
        // use closes the stream even if reading throws.
        conn.inputStream.use { it.readBytes() }
    }.getOrNull()
    // save is called without a size argument here, unlike the other image savers.
    return if (bytes != null) StudioImageImport.save(bytes, dir) else null
}
