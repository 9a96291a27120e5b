package slide.watchFrenzy.nativeshell

/** Outcome of an auth call: the signed-in user or an error message. */
sealed interface AuthResult { data class Ok(val user: ShellUser) : AuthResult; data class Error(val message: String) : AuthResult }
