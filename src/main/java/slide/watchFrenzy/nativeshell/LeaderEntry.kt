package slide.watchFrenzy.nativeshell

// One leaderboard row.
data class LeaderEntry(val rank: Int, val userId: String, val username: String, val score: Int)
