package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Signs in with the Google ID token; any failure is reported as a network error before finishing.
 */
internal suspend fun signInWithGoogle(
    name: String, mail: String, idToken: String, context: Context, activity: NativeShellActivity,
    onDone: () -> Unit, error: MutableState<String?>, loading: MutableState<Boolean>
) {
    // runCatching turns any thrown exception into an AuthResult.Error. This makes sure
    // signInScreenFinish always runs and can clear the loading state.
    val result = runCatching { ShellApi.googleSignIn(name, mail, idToken) }
        .getOrElse { AuthResult.Error("Network error. Please try again.") }
    signInScreenFinish(context, activity, onDone, error, loading, result)
}
