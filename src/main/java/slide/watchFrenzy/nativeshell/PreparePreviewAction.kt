/*
 * Has the navigation prepare, not push, a preview screen for the held face.
 */
package slide.watchFrenzy.nativeshell

private class PreparePreviewAction(
    private val nav: ShellNav,
    private val face: Face,
) : () -> Unit {
    override fun invoke() {
        nav.prepare(ShellScreen.Preview(face))
    }
}
