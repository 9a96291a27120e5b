/*
 * A no-argument action that hands the navigator a preview screen for one face and the list it was
 * shown in, through prepare.
 */
package slide.watchFrenzy.nativeshell

private class PrepareFaceAction(
    private val nav: ShellNav,
    private val face: Face,
    private val shown: List<Face>
) : () -> Unit {
    override fun invoke() = nav.prepare(ShellScreen.Preview(face, shown))
}
