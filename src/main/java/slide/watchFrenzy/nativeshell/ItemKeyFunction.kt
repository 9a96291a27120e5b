package slide.watchFrenzy.nativeshell

// Maps a list index to the key of the item at that index
class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if the index is outside the items list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
