package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.Color

/** The studio's UI colours: text, secondary text, the dark page and card surfaces, and its accents. */
object StudioPalette {
    val foreground = Color.White
    val muted = Color.White.copy(alpha = 0.6f)
    val background = Color(0xFF0B0B12)
    val card = Color(0xFF1A1A24)
    val accent = Color(0xFFA855F7)
    val action = Color(0xFF38BDF8)
}
