package slide.watchFrenzy.nativeshell

import android.content.Context
import android.widget.Toast

/** Team-side user management. */
internal object UserManager {
    /** Removes the user (admins only); true on success, otherwise the server's error is toasted. */
    suspend fun deleteUser(context: Context, userId: String): Boolean {
        val err = ShellApi.removeUser(userId, "")
        // On failure the server's text is only toasted; the caller just gets false.
        if (err != null) Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
        return err == null
    }
}
