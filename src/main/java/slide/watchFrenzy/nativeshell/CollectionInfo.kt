/*
 * Holds the id, name, description and author of one collection.
 */
package slide.watchFrenzy.nativeshell

internal data class CollectionInfo(
    val id: String,
    val name: String,
    val description: String,
    val author: String
)
