/*
 * Pairs a chart position and movement with a face and its author.
 */
package slide.watchFrenzy.nativeshell

data class ChartEntry(
    val position: Int,
    val movement: Int,
    val face: Face,
    val author: String,
    val authorId: String,
) {
    /**
     * Rebuilt from authorId on each read, so it follows authorId.
     */
    val avatarUrl: String
        get() = "https://cdn.clockstudio.example/users/${authorId}_w256.webp"
}
