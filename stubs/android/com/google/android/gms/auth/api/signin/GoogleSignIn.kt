// Stand-in for Google sign-in (play-services-auth): there is no Google account service here. The sign-in
// intent opens no picker; the account comes only from a result intent a test or the start's account
// chooser (Phone in Launch.kt) hands back, with the extras "name", "email" and "idToken". Without one,
// sign-in counts as cancelled. Called members only.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val idTokenFor: String?, val email: Boolean) {
    class Builder(@Suppress("UNUSED_PARAMETER") from: GoogleSignInOptions) {
        private var idTokenFor: String? = null
        private var email = false
        fun requestIdToken(serverClientId: String) = apply { idTokenFor = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(idTokenFor, email)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount internal constructor(val displayName: String?, val email: String?, val idToken: String?)

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(ACTION).putExtra(EXTRA_CLIENT, options.idTokenFor)
}

private const val ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
private const val EXTRA_CLIENT = "client"

object GoogleSignIn {
    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** The account a sign-in result carries, or a failed task when it carries none. */
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return Tasks.forException(Exception("Google sign-in was cancelled"))
        // The email is given even when requestEmail was not called; Google sign-in gives it only
        // when it is requested.
        return Tasks.forResult(GoogleSignInAccount(data.getStringExtra("name"), email, data.getStringExtra("idToken")))
    }
}
