/*
 * Keeps recently picked hex colours newest first; get falls back to four defaults until add first
 * saves a list.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.SharedPreferences

// Recent-colours store: the last ≤4 picked colours, persisted as a single
// comma-joined string in the shared "editor" prefs file.
object StudioRecentColours {
    private const val KEY = "recent_colours"
    private val DEFAULT = listOf("ffffff", "a94cbd", "2cb7ff", "8cc146")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("editor", Context.MODE_PRIVATE)

    fun get(context: Context): List<String> {
        // A stored empty string yields an empty list, not the defaults.
        val stored = prefs(context).getString(KEY, null)
            ?: return DEFAULT
        return stored.split(",").filter { it.length == 6 }
    }

    fun add(context: Context, hex: String) {
        if (hex.length != 6 || hex.toLongOrNull(16) == null) {
            return
        }
        val current = get(context).filterNot { it == hex }
        // Adding a colour already stored moves it to the front; with five distinct entries the
        // oldest drops off.
        val next = (listOf(hex) + current).take(4)
        prefs(context).edit()
            .putString(KEY, next.joinToString(","))
            .apply()
    }
}
