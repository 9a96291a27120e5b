package slide.watchFrenzy.nativeshell

/** The account Google resolved — `idToken` may be null. */
data class GooglePick(val name: String, val email: String, val idToken: String?)
