/*
 * One run of help text, with independent style flags and an optional link target.
 */
package slide.watchFrenzy.nativeshell

data class HelpSpan(
    val text: String,
    val bold: Boolean,
    val italic: Boolean,
    val code: Boolean,
    val purple: Boolean,
    val href: String?
)
