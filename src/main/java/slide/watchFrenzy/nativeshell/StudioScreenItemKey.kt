/*
 * Maps a grid index to the key of that list item.
 */
package slide.watchFrenzy.nativeshell

class StudioScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
