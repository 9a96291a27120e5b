/*
 * Registers an account like signIn, adding a username to the body, sending the shell's platform,
 * and turning postJson's response into an AuthResult via authResult.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Create an account against POST api/auth/signup. */
internal suspend fun ShellApi.signUp(username: String, email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("username", username)
        .put("email", email)
        .put("password", password)
        .put("platform", platform)
    authResult(postJson("api/auth/signup", body))
}
