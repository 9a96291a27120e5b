package slide.watchFrenzy.nativeshell

/** A lightweight reference to a collection from a profile. */
data class ProfileCollection(
    val name: String,
    val slug: String,
    val count: Int,
    val banner: String,
) {
    /** Images previewing the collection: its banner, when it has one. */
    val previewUrls: List<String> get() = listOf(banner).filter { it.isNotBlank() }
}
