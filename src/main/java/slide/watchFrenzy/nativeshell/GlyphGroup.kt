package slide.watchFrenzy.nativeshell

/** A GlyphPicker group; `words` marks a text group. */
internal class GlyphGroup(
    val id: String,
    val title: String,
    val slots: List<String>,
    val collapsed: Boolean = false,
    val words: Boolean = false,
)
