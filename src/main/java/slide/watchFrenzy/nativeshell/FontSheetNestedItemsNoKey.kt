/*
 * A function over font names that returns null for every name, whatever it is given.
 */
package slide.watchFrenzy.nativeshell

private class FontSheetNestedItemsNoKey : (String) -> Any? {
    override fun invoke(item: String): Any? {
        return null
    }
}
