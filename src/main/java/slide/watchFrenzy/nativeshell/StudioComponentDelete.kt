package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

// Deletes a component in the background. On success it is dropped from the
// list; on failure the error message is shown.
internal suspend fun deleteStudioComponent(
    component: StudioComponent,
    itemsState: MutableState<List<StudioComponent>?>,
    errorState: MutableState<String?>,
) {
    runCatching {
        StudioComponentsApi.delete(component)
    }.onSuccess {
        // If the list is null, null is written back; otherwise every entry with the deleted id is
        // removed.
        readComponents(itemsState)
            ?.filterNot { it.id == component.id }
            .also { writeComponents(itemsState, it) }
    }.onFailure { ex ->
        writeComponentError(errorState, ex.message)
    }
}
