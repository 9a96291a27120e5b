/*
 * Maps a list index to the key of its item.
 */
package slide.watchFrenzy.nativeshell

private class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
