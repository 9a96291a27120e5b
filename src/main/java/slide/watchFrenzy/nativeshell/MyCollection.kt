package slide.watchFrenzy.nativeshell

/** One of the signed-in user's own collections, as offered when saving a face: whether that face is in it. */
data class MyCollection(
    val id: String,
    val name: String,
    val itemCount: Int,
    val containsWatch: Boolean,
) {
    // The save toggle reads and updates the same two fields as count / saved.
    val count: Int get() = itemCount
    val saved: Boolean get() = containsWatch
    /**
     * Maps count and saved onto the data class copy, so copy(saved = true) keeps id and name.
     */
    fun copy(count: Int = itemCount, saved: Boolean = containsWatch) = copy(itemCount = count, containsWatch = saved)
}
