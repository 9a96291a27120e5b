package slide.watchFrenzy.nativeshell

/**
 * A studio component entry; [slug] defaults to [id].
 */
data class StudioComponent(
    val id: String,
    val name: String,
    val thumbnail: String?,
    val bundle: String?,
    val slug: String = id,
    val description: String = "",
    val tags: String = "",
)
