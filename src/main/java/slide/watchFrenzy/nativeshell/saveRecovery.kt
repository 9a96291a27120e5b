/*
 * Passes the draft XML to StudioRecovery.save under the application context and discards any
 * exception.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File

internal fun saveRecovery(context: Context, keys: List<String>, isNew: Boolean, doc: StudioDoc, draft: StudioDraft, draftFile: File, xml: String) {
    runCatching {
        val ctx = context.applicationContext
        // A blank or missing doc name falls back to draft.name, while shape falls back only when
        // it is missing.
        val name = doc.root["name"]?.takeIf { it.isNotBlank() } ?: draft.name
        val shape = doc.root["shape"] ?: draft.shape
        StudioRecovery.save(ctx, keys, isNew, name, shape, draftFile, xml)
    }
}
