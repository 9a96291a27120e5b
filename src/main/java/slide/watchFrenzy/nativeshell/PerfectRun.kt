package slide.watchFrenzy.nativeshell

/** The user's Perfect Run of the week: each round's pick status ("locked", "open", "pending",
 *  "correct", "wrong", "missed"), the rounds called right so far, and whether it can still succeed. */
data class PerfectRun(
    val qf: String,
    val sf: String,
    val f: String,
    val correctSoFar: Int,
    val stillAlive: Boolean,
) {
    /** The status of [round] ("qf", "sf" or "f"). */
    fun status(round: String): String = when (round) { "qf" -> qf; "sf" -> sf; else -> f }
}
