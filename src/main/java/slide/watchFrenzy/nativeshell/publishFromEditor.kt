/*
 * A private wrapper that forwards every editor state holder and publish argument unchanged to
 * publish.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

private suspend fun publishFromEditor(context: Context, docState: MutableState<StudioDoc>, draftIdState: MutableState<String>, draft: StudioDraft, dirState: MutableState<File>, dirtyState: MutableState<Boolean>, publishedIdState: MutableState<String>, pendingShareState: MutableState<Face?>, progress: PublishProgress, title: String, listing: StudioPublishApi.Listing, confirmed: Boolean) {
    // Arguments are passed by position, so any change to publish's parameter order needs the same
    // change here.
    publish(context, docState, draftIdState, draft, dirState, dirtyState, publishedIdState, pendingShareState, progress, title, listing, confirmed)
}
