/*
 * Requests the user's full profile again and replaces the shared profile state with the result,
 * but only on success.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class ReloadProfileTask(
    private val userId: String,
    private val profile: MutableState<Profile?>
) {
    suspend operator fun invoke() {
        // Cancellation is rethrown; other failures leave the current profile untouched.
        val full = try {
            Result.success(ShellApi.profile(userId, true))
        } catch (e: CancellationException) {
            // Kept separate from the general catch so that cancelling the coroutine still stops
            // it.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        full.onSuccess { profile.value = it }
    }
}
