package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private suspend fun deleteCollectionAndBack(
    mine: CollectionInfo,
    deleteErrorState: MutableState<String?>,
    onBack: () -> Unit,
    deletingState: MutableState<Boolean>,
) {
    // A non-null result is the error message from the server
    val error = ShellApi.deleteCollection(mine.id)
    // On error the deleting flag is cleared and the screen does not navigate back.
    if (error != null) {
        deleteErrorState.value = error
        deletingState.value = false
    } else {
        // The flag is cleared before onBack, so the state is reset ahead of navigation.
        deletingState.value = false
        onBack()
    }
}
