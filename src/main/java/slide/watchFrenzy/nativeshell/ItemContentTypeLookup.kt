/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package slide.watchFrenzy.nativeshell

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
