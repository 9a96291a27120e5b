/*
 * Adapts a per-font key function to the index form: it looks up items[index] and returns that
 * function's result.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetItemsKeyLookup(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
