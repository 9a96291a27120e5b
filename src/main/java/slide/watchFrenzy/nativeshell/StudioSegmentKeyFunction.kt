package slide.watchFrenzy.nativeshell

/** Per-item `key` of the segment grid `items` — maps a list index to the
 *  caller's key for the item at that index. */
internal class StudioSegmentKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in range of items; the caller's key should be unique per item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
