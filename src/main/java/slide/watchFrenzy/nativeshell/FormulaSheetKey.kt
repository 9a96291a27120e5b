/*
 * Maps a list index to whatever the key function returns for that item.
 */
package slide.watchFrenzy.nativeshell

class FormulaSheetKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
