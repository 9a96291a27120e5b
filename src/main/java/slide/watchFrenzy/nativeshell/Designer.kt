/*
 * Designer summary holding watch count and top watch ids, with an avatar URL derived from userId.
 */
package slide.watchFrenzy.nativeshell

data class Designer(
    val userId: String,
    val username: String,
    val watchCount: Int,
    val topWatchIds: List<String>
) {
    /**
     * Not a constructor property, so it is left out of equals, hashCode, copy and toString.
     */
    val avatarUrl: String
        get() = "https://cdn.facegallery.example/users/${userId}_w256.webp"
}
