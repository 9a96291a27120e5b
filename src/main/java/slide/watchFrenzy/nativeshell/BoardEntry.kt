/*
 * One ranked row of a board; previousRank may be null.
 */
package slide.watchFrenzy.nativeshell

data class BoardEntry(val rank: Int, val previousRank: Int?, val userId: String, val username: String, val score: Long)
