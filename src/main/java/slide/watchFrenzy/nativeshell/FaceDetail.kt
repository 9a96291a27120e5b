/*
 * Carries the detail fields of one face, with defaults so that optional fields can be left out
 * when one is built.
 */
package slide.watchFrenzy.nativeshell

data class FaceDetail(
    val author: String,
    val authorId: String,
    val isPartner: Boolean,
    val likes: Int,
    val features: Set<String>,
    val dominantColor: String?,
    val isFree: Boolean = false,
    val wffToken: String = "",
    val description: String = "",
    val views: Int = 0,
    val createdDate: String = "",
    val tags: String = "",
    val tagsAdmin: String = "",
    val featuresCsv: String = "",
    val remixable: Boolean = true,
    val wfotwWinDate: String = "",
    val buildSource: String = "",
) {
    /**
     * Derived only from authorId, not from author, so it changes only when the id does.
     */
    val avatarUrl: String get() = "https://cdn.getwatchmaker.com/users/${authorId}_w256.webp"
}
