/*
 * Gives a lazy item's key by passing items[index] to the key function.
 */
package slide.watchFrenzy.nativeshell

class BattlesLeaderboardItemKey(
    private val key: (Any) -> Any,
    private val items: List<LeaderEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
