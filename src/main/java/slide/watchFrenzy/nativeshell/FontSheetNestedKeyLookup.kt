/*
 * Maps a list index to a key by looking up items[index] and passing that font name to the supplied
 * key function.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetNestedKeyLookup(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
