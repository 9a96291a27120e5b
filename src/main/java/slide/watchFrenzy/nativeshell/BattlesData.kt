/*
 * Holds a battle week's matches and user, with per-round lookups.
 */
package slide.watchFrenzy.nativeshell

data class BattlesData(
    val week: BattleWeek?,
    val matches: List<BattleMatch>,
    val user: BattleUser?,
) {
    fun round(r: String) = matches.filter { it.round == r }.sortedBy { it.slot }
    /**
     * Null without an "f" match or winnerSide.
     */
    val winner: BattleEntrant?
        get() = round("f").firstOrNull()?.let { m -> m.winnerSide?.let { m.side(it) } }
}
