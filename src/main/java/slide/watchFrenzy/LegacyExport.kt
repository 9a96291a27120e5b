package slide.watchFrenzy

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Export all watches as a single zip.
 *
 * Uses the *.watch files in [StudioStorage], building missing ones via
 * [LegacyMigrator]. Each zip entry is just `<name>.watch`.
 *
 * Saves the zip to MediaStore Downloads on API 29+, so it shows up in
 * Files → Downloads like any other file. On API < 29 (MediaStore.Downloads
 * not available) we fall back to the cache dir + FileProvider share sheet.
 */
object LegacyExport {

    private const val TAG = "LegacyExport"

    /**
     * Kick off the export on a background worker. Safe to call from any
     * thread — UI work is posted to main.
     */
    fun exportAll(context: Context) {
        val appCtx = context.applicationContext
        Thread {
            try {
                val storage = StudioStorage(appCtx)
                // Watches whose file is missing and cannot be built are dropped, so the counts
                // shown reflect only exportable watches.
                val toExport = storage.getWatches().filter { entry ->
                    storage.getWatchFile(entry.id).exists() ||
                        LegacyMigrator.buildWatchIfNeeded(appCtx, entry.id)
                }
                if (toExport.isEmpty()) {
                    toast(appCtx, "No watches to export")
                    return@Thread
                }

                val cacheDir = File(appCtx.cacheDir, "exports").apply { mkdirs() }
                val zipFile = File(cacheDir, "WatchMaker Export.zip")

                val usedNames = mutableSetOf<String>()
                // The zip is always built in the cache dir first and then copied or shared from
                // there.
                ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                    for (entry in toExport) {
                        val localFile = storage.getWatchFile(entry.id)
                        // Skips entries whose file disappeared after filtering, so the count in
                        // the message may be higher than the zip contents.
                        if (!localFile.exists()) continue
                        // Dedupe: `Foo.watch`, then `Foo (2).watch`, etc.
                        var name = entry.name
                        var suffix = 2
                        // Example: three watches named Foo become Foo.watch, Foo (2).watch and Foo
                        // (3).watch; the set holds full file names.
                        while (!usedNames.add("$name.watch")) {
                            name = "${entry.name} ($suffix)"
                            suffix++
                        }
                        zos.putNextEntry(ZipEntry("$name.watch"))
                        localFile.inputStream().use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }

                if (Build.VERSION.SDK_INT >= 29) {
                    // Modern path: write the zip into public Downloads via
                    // MediaStore, marked pending until the copy is done.
                    val resolver = appCtx.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "WatchMaker Export.zip")
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                        // IS_PENDING hides the item from other apps until the flag is cleared
                        // after the copy.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("MediaStore.insert returned null")
                    resolver.openOutputStream(uri)?.use { out ->
                        zipFile.inputStream().use { it.copyTo(out) }
                    } ?: throw IOException("no output stream")
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    // Only removed on the Downloads path; the share path needs the file to stay
                    // readable by the receiving app.
                    zipFile.delete()

                    toast(appCtx, "Exported ${toExport.size} watches to Downloads", long = true)
                } else {
                    // Fallback on < API 29: share sheet, via FileProvider.
                    val authority = "${appCtx.packageName}.fileprovider"
                    val uri = FileProvider.getUriForFile(appCtx, authority, zipFile)

                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "application/zip"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, "WatchMaker Export (${toExport.size} watches)")
                        // Lets the chosen app read the FileProvider URI without storage
                        // permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // startActivity from non-Activity context needs NEW_TASK.
                    val chooser = Intent.createChooser(share, "Save WatchMaker Export")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appCtx.startActivity(chooser)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "export failed", t)
                toast(appCtx, "Export failed: ${t.javaClass.simpleName}", long = true)
            }
        }.start()
    }

    private fun toast(ctx: Context, msg: String, long: Boolean = false) {
        // Toasts must be shown from the main looper, since this is called from the worker thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }
}
