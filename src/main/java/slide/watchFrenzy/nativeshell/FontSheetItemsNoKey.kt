/*
 * A function over font names that returns null for every name it is given.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetItemsNoKey : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
