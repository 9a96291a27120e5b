/*
 * Gives a lazy item's content type by passing items[index] to the contentType function.
 */
package slide.watchFrenzy.nativeshell

class BattlesLeaderboardItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<LeaderEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
