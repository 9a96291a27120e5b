/*
 * Turns an item-based key function into an index-based one, and an out-of-range index throws.
 */
package slide.watchFrenzy.nativeshell

private class ItemKeyLookup(
    private val key: (Any?) -> String?,
    private val items: List<Any>
) : (Int) -> String? {
    override fun invoke(index: Int): String? = key.invoke(items[index])
}
