/*
 * Pairs a face with an author name that may be absent.
 */
package slide.watchFrenzy.nativeshell

data class BattleEntrant(val face: Face, val author: String?)
