/*
 * Adapts a per-item key function into a lookup by index into items.
 */
package slide.watchFrenzy.nativeshell

private class ShellChipsKeyLambda(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
