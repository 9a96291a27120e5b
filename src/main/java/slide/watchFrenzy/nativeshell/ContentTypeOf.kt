/*
 * Turns a per-item content-type function into an index lookup by reading the item at that index.
 */
package slide.watchFrenzy.nativeshell

private class ContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
