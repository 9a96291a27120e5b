/*
 * Duplicates a draft, counting a save on success or putting the error message into failed.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun duplicateDraft(
    draft: StudioDraft,
    appContext: Context,
    failed: MutableState<String?>,
) {
    runCatching { StudioApi.duplicate(draft, appContext) }
        .onSuccess { StudioEvents.saved++ }
        .onFailure { failed.value = it.message }
}
