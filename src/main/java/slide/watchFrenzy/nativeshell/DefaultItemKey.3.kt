/*
 * Key function that returns null for every item, whatever the argument.
 */
package slide.watchFrenzy.nativeshell

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
