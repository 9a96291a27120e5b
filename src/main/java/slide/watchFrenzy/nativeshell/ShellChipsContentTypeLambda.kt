/*
 * Adapts a per-item content-type function into a lookup by index into items.
 */
package slide.watchFrenzy.nativeshell

private class ShellChipsContentTypeLambda(
    val contentType: (Any?) -> Any,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
