/*
 * Fixed tables and pure helpers for the three-round bracket: round status from the week's state
 * string, quarter-final seeds and the next weekly opening time.
 */
package slide.watchFrenzy.nativeshell

import java.util.Calendar
import java.util.TimeZone

val BATTLE_ROUNDS: List<String> = listOf("qf", "sf", "f")

val BATTLE_ROUND_LABEL: Map<String, String> = mapOf(
    "qf" to "QUARTER FINAL",
    "sf" to "SEMI FINAL",
    "f" to "FINAL",
)

// Per round: (matchup slots, items in the round).
val BATTLE_ROUND_COUNTS: Map<String, Pair<Int, Int>> = mapOf(
    "qf" to (4 to 8),
    "sf" to (2 to 4),
    "f" to (1 to 2),
)

/**
 * Any unknown round uses the final's rules, and an unknown state leaves every round upcoming.
 */
fun battleRoundStatus(state: String, round: String): String = when (round) {
    "qf" -> when (state) {
        "qf_open" -> "active"
        "sf_open", "f_open", "revealed" -> "closed"
        else -> "upcoming"
    }
    "sf" -> when (state) {
        "sf_open" -> "active"
        "f_open", "revealed" -> "closed"
        else -> "upcoming"
    }
    else -> when (state) {
        "f_open" -> "active"
        "revealed" -> "closed"
        else -> "upcoming"
    }
}

/** Seed number for a quarter-final slot side; null outside the quarter finals. */
fun battleSeed(round: String, slot: Int, side: String): Int? {
    if (round == "qf" && slot in 1..4) {
        // Slot 3 gives seeds 5 on the left and 6 otherwise; any side but "left" counts as right.
        return if (side == "left") slot * 2 - 1 else slot * 2
    }
    return null
}

/** Next Monday at 12:00 UTC strictly after [now]. */
fun nextBattleOpenAt(now: Long = System.currentTimeMillis()): Long {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.timeInMillis = now
    cal.set(Calendar.HOUR_OF_DAY, 12)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    // Calendar numbers Sunday 1 and Monday 2, so (9 - day) % 7 is days to Monday: Wednesday 4
    // gives 5, Monday 0.
    cal.add(Calendar.DAY_OF_MONTH, (9 - cal.get(Calendar.DAY_OF_WEEK)) % 7)
    // On a Monday at or after noon the target is not past now, so it moves a week on.
    if (cal.timeInMillis <= now) {
        cal.add(Calendar.DAY_OF_MONTH, 7)
    }
    return cal.timeInMillis
}
