/*
 * Uploads a drop through DropUploadApi.submit and writes the outcome into Compose state the caller
 * passes in: the progress fraction while the upload runs, then either the posted id or an error
 * message.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun uploadDrop(
    media: DropMedia,
    watch: SyncedWatch,
    caption: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    progress: androidx.compose.runtime.MutableState<Float?>,
    postedId: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    runCatching {
        // Each progress fraction is written from a new coroutine launched in scope, not directly
        // inside the callback.
        DropUploadApi.submit(media, watch, caption.value) { f -> scope.launch { progress.value = f } }
    }.onSuccess { postedId.value = it }
        .onFailure { error.value = it.message ?: "Upload failed" }
    // This runs after both success and failure, so progress always ends as null.
    progress.value = null
}
