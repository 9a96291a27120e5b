/*
 * Asks the server to remove a user, giving the entered reason, then either runs the removal
 * callback or shows the returned error as a short toast.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class RemoveUserTask(
    private val userId: String,
    private val onRemoved: () -> Unit,
    private val context: Context,
    private val reason: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A null result means success, and any other string is the message shown to the user.
        val err = ShellApi.removeUser(userId, reason.value)
        // Cleared before branching, so busy resets whether or not an error came back.
        busy.value = false
        if (err == null) onRemoved() else Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
