/*
 * Deletes a face through StudioApi by wrapping its fields in a StudioDraft. On success it bumps
 * StudioEvents.saved and calls onBack. Any other exception shows a short toast instead.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException

suspend fun deleteFaceAndGoBack(
    face: Face,
    onBack: () -> Unit,
    context: Context,
) {
    val removed =
        try {
            val input =
                StudioDraft(
                    face.id,
                    face.title,
                    "wear",
                    face.shape,
                    "",
                    face.id,
                    false,
                    0,
                    null,
                )
            StudioApi.delete(input)
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller neither navigates back nor shows
            // the error toast.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    if (removed.isSuccess) {
        StudioEvents.saved += 1
        onBack()
    }
    removed.onFailure {
        Toast.makeText(context, "Couldn't delete this face", Toast.LENGTH_SHORT).show()
    }
}
