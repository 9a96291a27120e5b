package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

// Runs the publish flow, gives haptic feedback on success or failure, shows a
// readable error on failure and always clears the working flag.
internal suspend fun publishStudioAction(
    onPublish: suspend (PublishProgress, String, StudioPublishApi.Listing, Boolean) -> Unit,
    nameState: MutableState<String>,
    listingState: MutableState<StudioPublishApi.Listing>,
    accessState: MutableState<Boolean>,
    haptics: Haptics,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>,
) {
    // The message is held here so the error and the working flag are written after runCatching. A
    // null exception message falls back to fixed text.
    var failure: String? = null
    runCatching {
        val progress = PublishProgress()
        val name = readPublishName(nameState).trim()
        val listing = readListing(listingState)
        val access = readAccess(accessState)
        onPublish(progress, name, listing, access)
    }.onSuccess {
        haptics.success()
    }.onFailure { ex ->
        haptics.warning()
        failure = ex.message ?: "Couldn't publish"
    }
    failure?.let { writePublishError(errorState, it) }
    // Cleared after both outcomes, since runCatching has already caught the failure.
    writeWorking(workingState, false)
}
