package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Sends the drafted comment (text and photo together), then clears the draft and
 * fetches the fresh thread so the reply appears; if that fetch fails the earlier
 * list is kept. On failure keeps the draft and surfaces a quiet note. Stops the
 * sending state either way.
 */
internal suspend fun postComment(
    face: Face,
    comments: List<Comment>,
    context: Context,
    draft: MutableState<String>,
    photo: MutableState<Pair<Bitmap, ByteArray>?>,
    shownComments: MutableState<List<Comment>>,
    sending: MutableState<Boolean>,
) {
    // The photo goes as its encoded bytes only; the bitmap half is for display.
    val ok = ShellApi.postComment(face.id, draft.value, photo.value?.second)
    if (!ok) {
        Toast.makeText(context, "Couldn't post your comment", Toast.LENGTH_SHORT).show()
        sending.value = false
        return
    }
    draft.value = ""
    photo.value = null
    // Draft and photo are already cleared here, so a failed refresh never restores them.
    shownComments.value = try {
        ShellApi.comments(face.id)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        comments
    }
    // Reached only after a successful post; the failure path resets sending itself.
    sending.value = false
}
