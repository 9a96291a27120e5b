package slide.watchFrenzy.nativeshell

// ---------------------------------------------------------------------------
// Edit profile
// ---------------------------------------------------------------------------

/** Backing model for the edit-profile form. */
internal data class ProfileForm(
    val username: String = "",
    val slug: String = "",
    val website: String = "",
    val facebook: String = "",
    val twitter: String = "",
    val instagram: String = "",
    val bio: String = "",
    val hideWearing: Boolean = false,
)
