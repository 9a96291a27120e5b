/*
 * Adapts a per-font content type function to the index form: it looks up items[index] and returns
 * that function's result.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
