package slide.watchFrenzy.nativeshell

/**
 * One decoration candidate in a slot's picker: an [id], a [thumb] preview,
 * the optional [svg] body and the optional rotation [pivot].
 */
data class StudioAsset(
    val id: String,
    val thumb: Any?,
    val svg: String? = null,
    val pivot: String? = null
)
