/*
 * Copies a local file's bytes into the stream behind a content URI, returning false rather than
 * throwing on any failure.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

internal fun copyWatchToUri(context: Context, uri: Uri, file: File): Boolean =
    runCatching {
        // The result is true only when the resolver opened a stream; a null stream skips the copy
        // and yields false.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            FileInputStream(file).use { it.copyTo(out) }
        } != null
    }.getOrDefault(false)
