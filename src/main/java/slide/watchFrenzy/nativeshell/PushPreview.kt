/*
 * Callback that pushes a Preview screen for the face, its list and its source onto nav.
 */
package slide.watchFrenzy.nativeshell

private class PushPreview(
    private val nav: ShellNav,
    private val face: Face,
    private val list: List<Face>,
    private val source: GridSource,
) : () -> Unit {
    override fun invoke() {
        nav.push(ShellScreen.Preview(face, list, source))
    }
}
