/*
 * Maps a list index to the key lambda's result for that item.
 */
package slide.watchFrenzy.nativeshell

class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
