/*
 * Starts a publish: clears the shared progress, shows the working overlay, then runs the publish
 * callback in the given scope and turns its outcome into a done or failed overlay with matching
 * haptics. The callback gets the same progress object, so any faceId it sets is read afterwards
 * for the done state.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hides the keyboard, shows the working overlay, runs the publish and reports its outcome.
internal fun runPublish(
    controller: SoftwareKeyboardController?,
    progress: PublishProgress,
    bitmap: Bitmap?,
    scope: CoroutineScope,
    overlay: MutableState<PublishState?>,
    onPublish: suspend (PublishProgress, String, StudioPublishApi.Listing, Boolean) -> Unit,
    name: MutableState<String>,
    listing: MutableState<StudioPublishApi.Listing>,
    access: MutableState<Boolean>,
    haptics: Haptics,
    publishedId: String?
) {
    controller?.hide()
    progress.step("Preparing your watch face", 0f)
    // Cleared first so an id left from an earlier run can't show; if the callback sets none, Done
    // gets an empty string.
    progress.faceId = null
    // A null bitmap keeps whatever preview is already there.
    if (bitmap != null) progress.preview = bitmap
    overlay.value = PublishState.Working
    scope.launch {
        // Anything thrown by the callback ends in the Failed branch, not the caller.
        runCatching {
            onPublish(
                progress,
                name.value.trim(),
                listing.value,
                access.value
            )
        }.onSuccess {
            haptics.success()
            // The flag comes from publishedId as passed in when the publish started.
            overlay.value = PublishState.Done(progress.faceId ?: "", publishedId != null)
        }.onFailure { e ->
            haptics.warning()
            overlay.value = PublishState.Failed(e.message ?: "Couldn't publish")
        }
    }
}
