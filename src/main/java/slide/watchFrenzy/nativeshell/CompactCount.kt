package slide.watchFrenzy.nativeshell

/** Compact engagement count for a glyph: raw under 1k, else "1.2k" / "3M" style. */
fun compactCount(n: Int): String {
    if (n < 1000) return "$n"
    val k = n / 1000.0
    // For example, 1000 gives "1k", 1250 gives "1.3k", and 15400 rounds to "15k".
    return if (k < 10) String.format("%.1fk", k).replace(".0k", "k")
    else if (k < 1000) "${kotlin.math.round(k).toInt()}k"
    else String.format("%.1fM", k / 1000.0).replace(".0M", "M")
}
