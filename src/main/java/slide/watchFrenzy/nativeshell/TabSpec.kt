package slide.watchFrenzy.nativeshell

/** A shell tab and its web path, if it has one. */
internal data class TabSpec(val tab: ShellTab, val webPath: String?)
