package slide.watchFrenzy.nativeshell

/** Yields null for every item. */
private val ItemKeyNone: (Any?) -> String? = { null }
