/*
 * Signs in on the IO dispatcher by posting email, password and the shell's platform, then passes
 * postJson's response to authResult.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sign in against POST api/auth/signin. */
internal suspend fun ShellApi.signIn(email: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("email", email)
        .put("password", password)
        .put("platform", platform)
    authResult(postJson("api/auth/signin", body))
}
