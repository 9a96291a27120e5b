package slide.watchFrenzy.nativeshell

/**
 * Holds the current, longest and total streak counts.
 */
data class BattleStreak(val current: Int, val longest: Int, val total: Int)
