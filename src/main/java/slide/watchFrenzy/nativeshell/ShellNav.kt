package slide.watchFrenzy.nativeshell

/**
 * Two-phase navigation: [prepare] readies the target screen, [push] shows it.
 */
class ShellNav(
    val prepare: (ShellScreen) -> Unit,
    val push: (ShellScreen) -> Unit,
)
