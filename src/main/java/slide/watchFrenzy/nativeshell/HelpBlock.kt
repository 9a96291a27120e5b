package slide.watchFrenzy.nativeshell

/** One block of a help article ([HelpDoc]); bullet items and callouts hold blocks of their own. */
sealed interface HelpBlock {
    /** A section title; level 2 is the larger one, level 3 gets a rule under it. */
    data class Heading(val text: String, val level: Int) : HelpBlock
    /** A run of text; style is null for body text, "title" or "note". */
    data class Paragraph(val spans: List<HelpSpan>, val style: String? = null) : HelpBlock
    /**
     * Each item is its own block list; a plain-text item becomes one paragraph. ordered is false
     * unless the JSON sets it.
     */
    data class Bullets(val items: List<List<HelpBlock>>, val ordered: Boolean) : HelpBlock
    /** An image served by the server at [src]; [width] is the fraction of the column it fills. */
    data class Image(val src: String, val alt: String?, val width: Float) : HelpBlock
    /** A tinted box; tone is "green", "amber", "yellow" or anything else for blue. */
    data class Callout(val tone: String, val blocks: List<HelpBlock>) : HelpBlock
    /**
     * The text is kept as written, with no spans or styling.
     */
    data class Code(val text: String) : HelpBlock
}
