package slide.watchFrenzy.nativeshell

/**
 * Theme colour [n] (0..2: `ucolor`, `ucolor2`, `ucolor3`) of [doc] as hex: from the ThemeSet the
 * watch names in its `theme`, else its first ThemeSet, else the watch's own attribute, else the
 * first default palette.
 */
internal fun themeColour(doc: StudioDoc, n: Int): String {
    // Maps 0 to "ucolor", 1 to "ucolor2" and 2 to "ucolor3".
    val key = if (n == 0) "ucolor" else "ucolor${n + 1}"
    val sets = doc.root.children.filter { it.name == "ThemeSet" }
    // A ThemeSet matches only by a non-null name, so a watch with no theme uses the first
    // ThemeSet.
    val set = sets.firstOrNull { it["name"] != null && it["name"] == doc.root["theme"] } ?: sets.firstOrNull()
    return set?.get(key) ?: doc.root[key] ?: StudioThemes.defaults[0].second[n]
}

/** The sounds of [doc]'s `Sounds` library, each a node with its `id`. */
internal fun getSounds(doc: StudioDoc): List<XNode> =
    doc.root.children.filter { it.name == "Sounds" }.flatMap { it.children }
