package slide.watchFrenzy.nativeshell

/** The user's battle picks, votes, perfect run and streak. */
data class BattleUser(
val assigned: Map<String, Int>,
val predictions: Map<String, String>,
val votes: Map<Int, String>,
val perfectRun: slide.watchFrenzy.nativeshell.PerfectRun,
val streak: BattleStreak,
)
