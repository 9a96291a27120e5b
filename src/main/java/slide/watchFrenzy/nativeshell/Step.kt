/*
 * Defines a closed set of states, each carrying only its own data, so a when over Step needs no
 * else branch.
 */
package slide.watchFrenzy.nativeshell

sealed interface Step {
    data object Loading : Step

    data class Vote(
        val match: BattleMatch,
        val index: Int,
        val count: Int
    ) : Step

    data class Predict(
        val match: BattleMatch,
        val count: Int
    ) : Step

    data class Failed(
        val message: String
    ) : Step

    data object Done : Step

    data object NoRound : Step
}
