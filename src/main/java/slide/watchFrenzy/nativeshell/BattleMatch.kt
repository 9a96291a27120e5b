/*
 * One matchup of two entrants, with optional winner and closing time.
 */
package slide.watchFrenzy.nativeshell

data class BattleMatch(
    val matchId: Int,
    val round: String,
    val slot: Int,
    val left: BattleEntrant,
    val right: BattleEntrant,
    val winnerSide: String?,
    val closesAt: Long?,
) {
    /**
     * Anything but "left" returns right.
     */
    fun side(s: String): BattleEntrant = if (s == "left") left else right
}
