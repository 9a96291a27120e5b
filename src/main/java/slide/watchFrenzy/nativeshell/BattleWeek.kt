/*
 * Value snapshot of one week's battle; active round and winner may be null.
 */
package slide.watchFrenzy.nativeshell

data class BattleWeek(
val weekDate: String,
val platform: String,
val state: String,
val activeRound: String?,
val winnerItemId: String?,
)
