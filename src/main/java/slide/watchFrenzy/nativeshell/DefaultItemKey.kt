/*
 * A key function that ignores its item and always returns null.
 */
package slide.watchFrenzy.nativeshell

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
