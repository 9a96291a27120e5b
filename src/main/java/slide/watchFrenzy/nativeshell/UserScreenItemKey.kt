/*
 * Maps a list index to the non-null key of items[index].
 */
package slide.watchFrenzy.nativeshell

class UserScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
