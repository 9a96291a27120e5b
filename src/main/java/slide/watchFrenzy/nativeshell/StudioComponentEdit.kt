package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

// Saves a component's metadata in the background. On success the change is
// mirrored into the local list; on failure the error message is shown.
internal suspend fun editStudioComponent(
    component: StudioComponent,
    nameState: MutableState<String>,
    descState: MutableState<String>,
    tagsState: MutableState<String>,
    itemsState: MutableState<List<StudioComponent>?>,
    errorState: MutableState<String?>,
) {
    runCatching {
        StudioComponentsApi.edit(
            component,
            readComponentName(nameState).trim(),
            readComponentDesc(descState),
            readComponentTags(tagsState),
        )
    }.onSuccess {
        // Rebuilds the matching entry from the current field states, trimming only the name as the
        // call above does. A null list stays null; other entries are left unchanged.
        readComponents(itemsState)?.map { c ->
            if (c.id == component.id) c.copy(
                name = readComponentName(nameState).trim(),
                description = readComponentDesc(descState),
                tags = readComponentTags(tagsState),
            ) else c
        }.also { writeComponents(itemsState, it) }
    }.onFailure { ex ->
        writeComponentError(errorState, ex.message)
    }
}
