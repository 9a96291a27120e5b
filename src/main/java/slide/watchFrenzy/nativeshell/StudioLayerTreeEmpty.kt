package slide.watchFrenzy.nativeshell

// Default row callback for the layer tree: takes the row index and does nothing.
private val StudioLayerTreeEmpty: (Int) -> Nothing? = { null }
