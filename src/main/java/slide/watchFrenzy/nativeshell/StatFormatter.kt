package slide.watchFrenzy.nativeshell

/** Compact count formatter used by the stat cells. */
private val StatFormatter: (Int) -> String = { it.compact() }
