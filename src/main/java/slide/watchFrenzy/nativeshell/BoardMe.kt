/*
 * Immutable record of a sign-in flag, nullable rank, score and total.
 */
package slide.watchFrenzy.nativeshell

data class BoardMe(val signedIn: Boolean, val rank: Int?, val score: Long, val total: Long)
