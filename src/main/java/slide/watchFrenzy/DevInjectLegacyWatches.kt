/*
 * Copies the bundled LegacyTestData.zip asset into the app's external files directory once,
 * guarded by a hidden marker file, then logs what landed in a fixed set of subfolders. It returns
 * without extracting when external storage is unavailable, the marker exists or the asset cannot
 * be opened.
 */
package slide.watchFrenzy

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

// Injects LegacyTestData.zip from assets into externalFilesDir once.
object DevInjectLegacyWatches {

    private const val TAG = "DevInjectLegacy"

    fun injectIfNeeded(context: Context) {
        // A null directory means external storage is unavailable; no marker is written, so a later
        // call tries again.
        val dst = context.getExternalFilesDir("") ?: return
        val marker = File(dst, ".legacy_injected")
        if (marker.exists()) {
            Log.d(TAG, "Already injected, skipping")
            return
        }

        val assetStream = try {
            context.assets.open("LegacyTestData.zip")
        } catch (e: Exception) {
            Log.d(TAG, "LegacyTestData.zip not found in assets")
            return
        }

        // use closes the zip stream, and with it the asset stream, even if extraction throws.
        ZipInputStream(assetStream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val outFile = File(dst, entry.name)
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, so each file gets only its own
                    // entry's bytes.
                    FileOutputStream(outFile).use { fos ->
                        zip.copyTo(fos)
                    }
                    // Preserve original timestamps
                    if (entry.time > 0) {
                        outFile.setLastModified(entry.time)
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        // The marker is written only after every entry is extracted, so if extraction throws, the
        // next call extracts everything again, overwriting files.
        marker.createNewFile()
        Log.d(TAG, "Unzipped to: ${dst.absolutePath}")
        dumpStructure(dst)
    }

    private fun dumpStructure(root: File) {
        val subdirs = listOf("watches", "preview_small", "images", "scripts", "fonts", "fonts_bm")
        Log.d(TAG, "Root: ${root.absolutePath}")
        for (subdir in subdirs) {
            val dir = File(root, subdir)
            // A missing subfolder makes listFiles return null, and it is logged as 0 files.
            val files = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
            Log.d(TAG, "  $subdir/ (${files.size} files)")
            for (f in files) {
                Log.d(TAG, "    ${f.name} (${f.length()} bytes)")
            }
        }
    }
}
