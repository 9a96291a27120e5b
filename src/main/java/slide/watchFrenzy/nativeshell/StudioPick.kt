package slide.watchFrenzy.nativeshell

/**
 * One entry of a catalog picker: its [label], an [image] path on the server or an inline [thumb]
 * (PNG bytes), an [svg] path for vector picks, and the layer [attrs] picking it sets.
 */
data class StudioPick(
    val label: String,
    val image: String?,
    val thumb: ByteArray?,
    val svg: String?,
    val attrs: List<Pair<String, String>>,
)
