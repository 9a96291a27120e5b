/*
 * Holds one help document as an id, a title and an ordered list of content blocks.
 */
package slide.watchFrenzy.nativeshell

data class HelpDoc(
    val id: String,
    val title: String,
    val blocks: List<HelpBlock>,
)
