package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File

// Restores a draft's saved doc into the design dir, given the draft id, the
// published id and the passed id (null ones dropped). Any failure yields false.
internal suspend fun restoreDraft(
    ctx: Context,
    d: StudioDraft,
    id: String,
    doc: File,
): Boolean = runCatching {
    // Null ids are dropped, so a draft with no published id still restores by the other ids.
    StudioRecovery.restore(
        ctx,
        listOfNotNull(d.id, d.publishedId, id),
        doc,
    )
}.getOrDefault(false)
