package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

/** Persists the draft, then leaves via [onBack] on success or shows the
 *  error in [toast] on failure. Always clears [saving]. */
internal suspend fun saveAndLeave(
    saving: MutableState<Boolean>,
    draft: StudioDraft?,
    context: Context,
    dir: MutableState<File?>,
    doc: MutableState<StudioDoc>,
    draftId: MutableState<String?>,
    dirty: MutableState<Boolean>,
    onBack: () -> Unit,
    leaving: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    // On failure, leaving is reset along with saving; an exception without a message shows the
    // connection hint instead.
    saving.value = true
    runCatching { persist(draft, context, dir, doc, draftId, dirty) }
        .onSuccess { saving.value = false; onBack() }
        .onFailure { saving.value = false; leaving.value = false; toast.value = "Couldn't save: ${it.message ?: "check your connection"}" }
}
