package slide.watchFrenzy.nativeshell

import android.content.Context
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Locally persisted "Free Today" state in SharedPreferences: the UTC day of the last claim,
 * the claim streak and the id of the claimed face.
 */
object FreeToday {
    private fun prefs(c: Context) = c.getSharedPreferences("nativeshell", Context.MODE_PRIVATE)
    /**
     * ISO dates compare equal only for the same UTC day, so claims reset at UTC midnight
     * regardless of the device's time zone.
     */
    private fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

    fun claimedToday(c: Context): Boolean = prefs(c).getString("ft_last", null) == today()
    fun streak(c: Context): Int = prefs(c).getInt("ft_streak", 0)
    fun isClaimed(c: Context, id: String): Boolean =
        claimedToday(c) && prefs(c).getString("ft_claimed_id", null) == id   // only the face claimed today

    /** Record today's claim of [id]; the streak continues only from a claim made yesterday. Returns the streak. */
    fun claim(c: Context, id: String): Int {
        val p = prefs(c)
        val yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString()
        // Any gap of more than one UTC day, or no previous claim, resets the streak to 1; claiming
        // twice on the same day also resets it to 1.
        val streak = (if (p.getString("ft_last", null) == yesterday) p.getInt("ft_streak", 0) else 0) + 1
        p.edit().putString("ft_last", today()).putString("ft_claimed_id", id).putInt("ft_streak", streak).apply()
        return streak
    }

    /** "Xh Ym Zs left" until the next UTC midnight (hours omitted when zero), floored at 0. */
    fun countdown(): String {
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        // Example: at 23:34:51 UTC this is 1509 seconds, giving "25m 09s left".
        val s = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC)).seconds
            .coerceAtLeast(0)
        val h = s / 3600; val m = (s / 60) % 60; val sec = s % 60
        return buildString {
            if (h != 0L) { append(h); append("h ") }
            append(m); append("m "); append("%02d".format(sec)); append("s left")   // "25m 09s left"
        }
    }
}
