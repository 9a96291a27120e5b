/*
 * Hands nav.prepare a Preview screen built from one face and its result list.
 */
package slide.watchFrenzy.nativeshell

private class PreviewPrepare(
    private val nav: ShellNav,
    private val face: Face,
    private val faces: List<Face>,
) : () -> Unit {
    override fun invoke() {
        nav.prepare(ShellScreen.Preview(face, faces))
    }
}
