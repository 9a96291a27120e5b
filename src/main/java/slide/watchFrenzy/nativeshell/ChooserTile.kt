package slide.watchFrenzy.nativeshell

/**
 * Display and click data for one selectable tile; enabled defaults to true.
 */
private class ChooserTile(
    val label: String,
    val sublabel: String,
    val thumb: Any?,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
