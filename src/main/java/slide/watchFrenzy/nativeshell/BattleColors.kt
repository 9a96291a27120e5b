/*
 * Fixed ARGB colors shared by the battle screens: violet, amber, emerald and rose accents, plus
 * grays for text and card surfaces.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.Color

// Palette for the battle screens.
object BattleColors {
    val violet = Color(0xFF8B5CF6)
    val violet300 = Color(0xFFC4B5FD)
    val violet400 = Color(0xFFA78BFA)
    val amber = Color(0xFFF59E0B)
    val amber300 = Color(0xFFFCD34D)
    val amber200 = Color(0xFFFDE68A)
    val emerald = Color(0xFF34D399)
    val rose = Color(0xFFF43F5E)
    /**
     * Keeps the dark gray base but sets alpha to 0.7, so whatever lies behind a card shows
     * through.
     */
    val card = Color(0xFF111827).copy(alpha = 0.7f)
    val cardBorder = Color(0xFF1F2937)
    val gray500 = Color(0xFF6B7280)
    val gray400 = Color(0xFF9CA3AF)
}
