/*
 * Turns a per-watch content-type function into the index-based form a lazy grid uses, by reading
 * items[index].
 */
package slide.watchFrenzy.nativeshell

internal class WatchItemContentType(
    private val contentType: (SyncedWatch) -> Any?,
    private val items: List<SyncedWatch>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
