/*
 * Turns an item index into the key computed for the item at that index.
 */
package slide.watchFrenzy.nativeshell

private class ColorStripKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
