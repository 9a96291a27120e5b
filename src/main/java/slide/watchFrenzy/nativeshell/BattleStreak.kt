/*
 * Immutable value with current, longest and total-perfect counts, compared by value.
 */
package slide.watchFrenzy.nativeshell

data class BattleStreak(val currentStreak: Int, val longestStreak: Int, val totalPerfect: Int)
