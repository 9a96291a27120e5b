package slide.watchFrenzy.nativeshell

/** Opens the paywall, for the [face] that asked for it (null: premium in general). */
data class PaywallRequest(val face: Face?)
