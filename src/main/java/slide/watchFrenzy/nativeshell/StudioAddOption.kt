package slide.watchFrenzy.nativeshell

/**
 * One "+" candidate in the studio shelf: a labelled picker row that builds a
 * child from [attrs], an optional [action] command id, or per-instance
 * [children].
 */
data class StudioAddOption(
    val label: String,
    val icon: String,
    val attrs: List<Pair<String, String>>,
    val assets: Map<String, String>,
    val action: String?,
    /**
     * Extra choices within the kind, one pair-list per selectable row.
     * Empty = an ordinary single add.
     */
    val more: List<List<Pair<String, String>>> = emptyList(),
    /**
     * Instances already present, one attribute pair-list per instance.
     * Empty = a single-level picker.
     */
    val children: List<List<Pair<String, String>>> = emptyList(),
    /**
     * Form-factor gate: this kind only makes sense on some slot shapes
     * (e.g. "groups", "sports"). Null = every slot takes it.
     */
    val gate: String? = null
) {
    /** Whether this option may be offered for a slot of [shape]. Unknown
     *  gates pass. */
    fun allowedOn(shape: String): Boolean = when (gate) {
        // Shapes starting with "A" are blocked for gated kinds except one named exception each:
        // "AF" for groups, "AC" for sports, segments and chart. Non-"A" shapes pass every gate but
        // "notround", which only rejects "R". An unrecognised gate string passes, so a misspelt
        // gate silently allows everything.
        null -> true
        "groups" -> shape == "AF" || !shape.startsWith("A")
        "sports", "segments", "chart" -> shape == "AC" || !shape.startsWith("A")
        "geo", "wear" -> !shape.startsWith("A")
        "notround" -> shape != "R"
        else -> true
    }
}
