/*
 * A no-argument action that pushes a preview screen for one face together with the list it was
 * shown in.
 */
package slide.watchFrenzy.nativeshell

private class PushFaceAction(
    private val nav: ShellNav,
    private val face: Face,
    private val shown: List<Face>
) : () -> Unit {
    override fun invoke() = nav.push(ShellScreen.Preview(face, shown))
}
