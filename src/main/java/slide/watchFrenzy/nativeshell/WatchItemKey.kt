/*
 * Turns a per-watch key function into an index-based one by reading items[index].
 */
package slide.watchFrenzy.nativeshell

internal class WatchItemKey(
    private val key: (SyncedWatch) -> Any,
    private val items: List<SyncedWatch>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
