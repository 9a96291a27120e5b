/*
 * Immutable bundle of a board key and four display strings.
 */
package slide.watchFrenzy.nativeshell

data class BoardConfig(
    val key: String,
    val label: String,
    val scoreLabel: String,
    val helper: String,
    val unranked: String,
)
