/*
 * Deletes a draft via StudioApi, incrementing StudioEvents.saved on success or passing the failure
 * message, which may be null, to setFailed.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun deleteDraft(
    draft: StudioDraft,
    context: Context,
    failed: MutableState<String?>,
) {
    runCatching { StudioApi.delete(draft, context) }
        .onSuccess { StudioEvents.saved++ }
        .onFailure { setFailed(failed, it.message) }
}
