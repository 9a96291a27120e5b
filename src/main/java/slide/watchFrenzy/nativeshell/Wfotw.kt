/*
 * Immutable record of an author name with day and install counts.
 */
package slide.watchFrenzy.nativeshell

data class Wfotw(
    val author: String,
    val daysLeft: Int,
    val installs: Int,
)
