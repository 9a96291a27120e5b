/*
 * Turns a per-item content-type function into an index-based one by reading the item at each
 * index.
 */
package slide.watchFrenzy.nativeshell

internal class StudioChoiceSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
