/*
 * Immutable comment record whose avatar and attached-image URLs are derived from its ids instead
 * of being stored.
 */
package slide.watchFrenzy.nativeshell

internal data class Comment(
    val userId: String,
    val author: String,
    val text: String,
    val imageId: String?,
    val createdAt: String
) {
    /**
     * Recomputed from userId on every read, so it needs no stored field.
     */
    val avatarUrl: String
        get() = "https://cdn.facegallery.example/users/${userId}_w256.webp"

    /**
     * Null exactly when imageId is null; otherwise built from imageId.
     */
    val imageUrl: String?
        get() = imageId?.let { "https://cdn.facegallery.example/comments_images/$it.jpg" }
}
