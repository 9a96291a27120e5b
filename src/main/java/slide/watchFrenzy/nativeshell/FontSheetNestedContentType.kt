/*
 * Maps a list index to a content type by looking up items[index] and passing that font name to the
 * supplied contentType function.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetNestedContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
