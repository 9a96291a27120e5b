/*
 * Turns an item index into the content type computed for the item at that index.
 */
package slide.watchFrenzy.nativeshell

private class ColorStripContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
