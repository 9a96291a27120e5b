package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.Color

/** The starting points offered by the New Design screen, and the draft each one opens as. */
object StudioNewDesign {
    /** One starting point; [image] is a path on the server. */
    data class Card(val id: String, val name: String, val blurb: String, val image: String)

    val cards = listOf(
        Card("blank", "Blank", "An empty round dial", "/studio/new/blank.png"),
        Card("digital", "Digital", "Big time over the date", "/studio/new/digital.png"),
        Card("analog", "Analog", "Hands, ticks and a date window", "/studio/new/analog.png"),
        Card("square", "Square", "An empty square dial", "/studio/new/square.png"),
    )

    /** A new, never saved draft from the starting point [id] (its template). */
    fun draft(id: String): StudioDraft = StudioDraft(
        "new_${System.currentTimeMillis()}", "Untitled", "wear", if (id == "square") "S" else "R", "",
        null, false, 0, null, template = id,
    )
}

/** Top and bottom colours of the new-design tiles' gradients. */
internal val newDesignTiles: List<Pair<Color, Color>> = listOf(
    Color(0xFF7C3AED) to Color(0xFF2563EB),
    Color(0xFFDB2777) to Color(0xFFF97316),
    Color(0xFF059669) to Color(0xFF0EA5E9),
    Color(0xFFF59E0B) to Color(0xFFEF4444),
)
