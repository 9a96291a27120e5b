/*
 * Immutable value describing one drop: its media, author, counts, like state and watch-face
 * details.
 */
package slide.watchFrenzy.nativeshell

data class Drop(
    val id: String,
    val isVideo: Boolean,
    val mediaUrl: String,
    val thumbUrl: String,
    val caption: String,
    val username: String,
    val userId: String,
    val likeCount: Int,
    val liked: Boolean,
    val commentCount: Int,
    val syncCount: Int,
    val face: Face,
    val watchIsFree: Boolean,
    val wffToken: String,
    // Optional author and source metadata; empty when absent.
    val createdAt: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val device: String = "",
) {
    /**
     * Recomputed from userId on each read; because it sits outside the constructor, it is left out
     * of equals, hashCode and the copy parameters.
     */
    val avatarUrl: String get() = "https://cdn.app.example/users/${userId}_w256.webp"
}
