/*
 * Maps a list index to the content type of its item.
 */
package slide.watchFrenzy.nativeshell

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
