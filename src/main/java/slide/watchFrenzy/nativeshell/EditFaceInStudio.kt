/*
 * Opens a face in the Studio editor through a customization draft built from its watch file,
 * reused from state when one is held and fetched otherwise; on failure a short toast is shown
 * instead.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun editFaceInStudio(
    nav: ShellNav,
    context: Context,
    face: Face,
    watchFile: MutableState<File?>,
    opening: MutableState<Boolean>,
) {
    val draft = try {
        val file = currentWatchFile(watchFile) ?: ShellApi.watchFile(context, face)
        customizeDraft(context, face, file)
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, while any other exception turns into a
        // null draft.
        throw c
    } catch (_: Exception) { null }
    setOpening(opening, false)
    if (draft != null) nav.push(ShellScreen.StudioEditor(draft))
    else Toast.makeText(context, "Couldn't open this face in Studio", Toast.LENGTH_SHORT).show()
}
