package slide.watchFrenzy.nativeshell

/** Per-item `contentType` of the segment grid `items` — maps a list index to
 *  the caller's content type for the item at that index. */
internal class StudioSegmentContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in range of items; equal types let the grid reuse cell compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
