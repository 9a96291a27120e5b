/*
 * Key function that returns null for every item it is given.
 */
package slide.watchFrenzy.nativeshell

private object ShellChipsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
