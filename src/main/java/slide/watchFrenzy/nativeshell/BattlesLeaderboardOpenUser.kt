/*
 * A click handler that pushes a User screen built from the entry's id and name onto nav.
 */
package slide.watchFrenzy.nativeshell

internal class BattlesLeaderboardOpenUser(
    private val nav: ShellNav,
    private val entry: LeaderEntry,
) : () -> Unit {
    override fun invoke() {
        nav.push(ShellScreen.User(entry.userId, entry.username))
    }
}
