/*
 * Holds one expression library entry: its formula text, display details, category, optional
 * attribute type and star state.
 */
package slide.watchFrenzy.nativeshell

data class StudioExpression(
    val id: String,
    val name: String,
    val shortcut: String,
    val expression: String,
    val description: String,
    val visibility: String,
    val category: String,
    val attributeType: String?,
    val starCount: Int,
    val starred: Boolean,
    val author: String,
)
