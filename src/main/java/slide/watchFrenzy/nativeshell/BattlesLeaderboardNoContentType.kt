/*
 * A content-type function that returns null for any item it is given.
 */
package slide.watchFrenzy.nativeshell

object BattlesLeaderboardNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
