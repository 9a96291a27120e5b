/*
 * Pushes a preview screen for the held face onto the navigation.
 */
package slide.watchFrenzy.nativeshell

private class PushPreviewAction(
    private val nav: ShellNav,
    private val face: Face,
) : () -> Unit {
    override fun invoke() {
        nav.push(ShellScreen.Preview(face))
    }
}
