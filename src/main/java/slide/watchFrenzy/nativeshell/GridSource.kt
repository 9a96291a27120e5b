package slide.watchFrenzy.nativeshell

/** Which backend query feeds a face grid. */
sealed interface GridSource {
    /**
     * The two objects carry no parameters; every other case is keyed by one string.
     */
    data object Fresh : GridSource

    data object Remixable : GridSource

    data class Similar(val id: String) : GridSource

    data class Feed(val id: String) : GridSource

    /**
     * Keyed by slug, matching what the collection detail lookup takes.
     */
    data class Collection(val slug: String) : GridSource

    /** A colour bucket. */
    data class Color(val bucket: String) : GridSource

    data class Author(val userId: String) : GridSource
}
