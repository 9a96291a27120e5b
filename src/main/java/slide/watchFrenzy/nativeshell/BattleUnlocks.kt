/*
 * Stores unlocked item ids as one string set and reveal flags as booleans in the private "battles"
 * preferences, reopened on each call.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.SharedPreferences

/**
 * Locally stored battle unlocks, plus a per-week, per-platform, per-round
 * "reveal seen" flag. Keys for the flag are
 * `revealed_<weekDate>_<platform>_<round>`.
 */
object BattleUnlocks {
private fun prefs(c: Context) = c.getSharedPreferences("battles", Context.MODE_PRIVATE)

fun grant(c: Context, itemId: String) {
val s = prefs(c).getStringSet("unlocks", emptySet()) ?: emptySet()
// Writes a new set built with plus, leaving the fetched set unmodified; granting an id already
// held skips the write.
if (itemId !in s) prefs(c).edit().putStringSet("unlocks", s + itemId).apply()
}

fun has(c: Context, itemId: String): Boolean =
(prefs(c).getStringSet("unlocks", emptySet()) ?: emptySet()).contains(itemId)

/**
 * Unset keys read as false, so new rounds start unseen.
 */
fun revealSeen(c: Context, week: BattleWeek, round: String): Boolean =
prefs(c).getBoolean("revealed_${week.weekDate}_${week.platform}_$round", false)

fun markRevealSeen(c: Context, week: BattleWeek, round: String) {
prefs(c).edit().putBoolean("revealed_${week.weekDate}_${week.platform}_$round", true).apply()
}
}
