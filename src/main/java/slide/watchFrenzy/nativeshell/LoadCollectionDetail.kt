/*
 * Fetches a collection's detail and, on success, writes its info, its name and its faces into the
 * given states.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private suspend fun loadCollectionDetail(
    newSlug: String,
    infoState: MutableState<CollectionInfo?>,
    nameState: MutableState<String?>,
    facesState: MutableState<List<Face>>,
) {
    // Any failure is caught and leaves all three states unchanged.
    runCatching { ShellApi.collectionDetail(newSlug) }.onSuccess {
        val (info, list) = it
        infoState.value = info
        nameState.value = info.name
        facesState.value = list
    }
}
