package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Reads and writes of the publish sheet's, the component sheet's and the studio editor's state
// holders, under the names their handlers call them by.

internal fun readPublishName(state: MutableState<String>): String = state.value
internal fun readListing(state: MutableState<StudioPublishApi.Listing>): StudioPublishApi.Listing = state.value
internal fun readAccess(state: MutableState<Boolean>): Boolean = state.value
internal fun writePublishError(state: MutableState<String?>, message: String?) { state.value = message }
internal fun writeWorking(state: MutableState<Boolean>, working: Boolean) { state.value = working }

internal fun readQuery(state: MutableState<String>): String = state.value
internal fun writeQuery(state: MutableState<String>, value: String) { state.value = value }
internal fun readSelection(state: MutableState<String?>): String? = state.value
internal fun writeSelection(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setEditTarget(state: MutableState<StudioComponent?>, component: StudioComponent?) { state.value = component }
internal fun setDeleteTarget(state: MutableState<StudioComponent?>, component: StudioComponent?) { state.value = component }

internal fun readComponents(state: MutableState<List<StudioComponent>?>): List<StudioComponent>? = state.value
internal fun writeComponents(state: MutableState<List<StudioComponent>?>, components: List<StudioComponent>?) { state.value = components }
internal fun writeComponentError(state: MutableState<String?>, message: String?) { state.value = message }
internal fun readComponentName(state: MutableState<String>): String = state.value
internal fun readComponentDesc(state: MutableState<String>): String = state.value
internal fun readComponentTags(state: MutableState<String>): String = state.value

internal fun setDeleting(state: MutableState<StudioDraft?>, draft: StudioDraft?) { state.value = draft }
internal fun setExportingComponent(state: MutableState<Int?>, index: Int?) { state.value = index }
internal fun setToast(state: MutableState<String>, message: String) { state.value = message }
internal fun setImportNote(state: MutableState<String?>, note: String?) { state.value = note }
internal fun setAab(state: MutableState<Triple<ByteArray, Bitmap?, String>?>, aab: Triple<ByteArray, Bitmap?, String>?) { state.value = aab }

/**
 * Deletes [component] from the component library; when it was the one being edited, the edit
 * closes. A failed delete leaves everything as it was.
 */
internal suspend fun deleteComponentJob(
    component: StudioComponent,
    editTarget: MutableState<StudioComponent?>,
    tab: MutableState<String>,
) {
    runCatching { StudioComponentsApi.delete(component) }.onSuccess {
        if (editTarget.value?.id == component.id) setEditTarget(editTarget, null)
    }
}
