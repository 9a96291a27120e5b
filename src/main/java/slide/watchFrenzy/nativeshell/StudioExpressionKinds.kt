/*
 * Maps the category and attribute ids to their display labels, and guesses an attribute id from
 * free-form label text by checking keywords in a fixed order. Label lookups fall back to "Other"
 * for any id not in their list.
 */
package slide.watchFrenzy.nativeshell

import kotlin.Pair
import kotlin.text.Regex

/**
 * The expression library's category / attribute (fill-on) ids with their
 * display labels. **Display order is NOT sorted**; it's the order listed below.
 */
object StudioExpressionKinds {
    val categories: List<Pair<String, String>> = listOf(
        "analog" to "Analog",
        "digital" to "Digital",
        "date" to "Date",
        "battery" to "Battery",
        "steps" to "Steps",
        "weather" to "Weather",
        "sun" to "Sunrise/Sunset",
        "moon" to "Moon",
        "calendar" to "Calendar",
        "math" to "Math",
        "other" to "Other",
    )

    val attributes: List<Pair<String, String>> = listOf(
        "text" to "Text",
        "position" to "Position",
        "opacity" to "Opacity",
        "rotation" to "Rotation",
        "progress" to "Progress",
        "color" to "Color",
        "size" to "Size",
        "angle" to "Angle",
        "scale" to "Scale",
        "other" to "Other",
    )

    /**
     * Scans the list in order; an unknown or empty id gives "Other", the same label as the
     * explicit "other" entry.
     */
    fun categoryLabel(id: String): String = categories.firstOrNull { it.first == id }?.second ?: "Other"

    fun attributeLabel(id: String): String = attributes.firstOrNull { it.first == id }?.second ?: "Other"

    /** Guess an attribute-id from a sub-style label, or null. */
    fun fromLabel(label: String): String? {
        // Lowercasing makes every keyword check below case-insensitive.
        val l = label.lowercase()
        // The first matching branch wins, so order decides overlaps: "Text Color" gives "color"
        // because that check runs before "text".
        return when {
            Regex("color|colour").containsMatchIn(l) -> "color"
            "opacity" in l -> "opacity"
            "rotation" in l -> "rotation"
            Regex("progress|percent").containsMatchIn(l) -> "progress"
            "scale" in l -> "scale"
            "angle" in l -> "angle"
            // The word boundaries let "pos" match only as a whole word, so "purpose" does not
            // count, while "position" matches anywhere.
            Regex("position|\\bpos\\b").containsMatchIn(l) -> "position"
            Regex("size|radius|font").containsMatchIn(l) -> "size"
            Regex("text|condition").containsMatchIn(l) -> "text"
            else -> null
        }
    }
}
