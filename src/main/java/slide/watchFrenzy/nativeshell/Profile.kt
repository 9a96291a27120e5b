package slide.watchFrenzy.nativeshell

// ---------------------------------------------------------------------------
// Domain models
// ---------------------------------------------------------------------------

/** A user's public profile. */
internal data class Profile(
    val id: String,
    val name: String,
    val bio: String,
    val website: String,
    val social: List<Pair<String, String>>,
    val followers: Int,
    val following: Int,
    val isFollowing: Boolean,
    val canFollow: Boolean,
    val partner: Boolean,
    /** The face currently worn on the user's watch, if any. */
    val wearing: Face?,
    val collections: List<ProfileCollection>,
    /** The user's own faces. */
    val faces: List<Face>,
    /** Trending faces; defaults to the user's own faces. */
    val trendingFaces: List<Face> = faces,
    /** Account badges (e.g. "owner", "partner"); the first names the account type. */
    val badges: List<String> = emptyList(),
    /** A member of the app's own team. */
    val isSlideTeam: Boolean = false,
    val joinedDate: String? = null,
) {
    /** The profile header's "about" text is the bio; its face count is the number of faces. */
    val about: String get() = bio
    val posts: Int get() = faces.size

    /**
     * Computed on each read from the id, so these links are always in step with it; the avatar is
     * the 256-pixel-wide WebP rendition.
     */
    val avatarUrl: String get() = "https://cdn.facehub.example/users/${id}_w256.webp"
    val bannerUrl: String get() = "https://cdn.facehub.example/users/banner_${id}_w1080.webp"
    /**
     * The share link uses the public site host rather than the image host.
     */
    val shareUrl: String get() = "https://facehub.example/user/$id"
}
