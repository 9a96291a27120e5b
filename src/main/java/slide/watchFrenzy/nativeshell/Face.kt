/*
 * Models one watch face and derives its media, download and share URLs from its id, all under the
 * CDN base except the share link.
 */
package slide.watchFrenzy.nativeshell

data class Face(
    val id: String,
    val title: String,
    val shape: String,
    val likes: Int,
    val dominantColor: String?,
    val isPartner: Boolean = false,
    val mp4Vn: Int = 0,
    val author: String = "",
) {
    private fun cdn(path: String) = "$CDN/$path"

    /**
     * Video is assumed when mp4Vn is positive, the shape is "AV", or the id has a legacy prefix,
     * so id "aw12" with mp4Vn 0 still counts.
     */
    val hasVideo: Boolean
        get() = (mp4Vn > 0) || shape == "AV" || LEGACY_VIDEO_PREFIXES.any { id.startsWith(it) }

    // 3d_ faces host the video as {id}_small.mp4; others as {id}.mp4.
    val videoUrl: String
        get() = if (id.startsWith("3d_")) cdn("${id}_small.mp4") else cdn("$id.mp4")

    val thumbUrl: String get() = cdn("$id.webp")
    val stillUrl: String get() = cdn("$id.jpg")
    val watchUrl: String get() = cdn("$id.watch")
    val shareUrl: String get() = "https://getwatchmaker.com/watchface/$id"

    companion object {
        private val LEGACY_VIDEO_PREFIXES = listOf("3d_", "aw", "i106", "i113", "i158")
        const val CDN = "https://cdn.getwatchmaker.com/watches"
    }
}
