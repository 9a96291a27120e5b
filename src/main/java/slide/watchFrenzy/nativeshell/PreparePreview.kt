/*
 * Callback that asks nav to prepare a Preview for the face, its list and its source.
 */
package slide.watchFrenzy.nativeshell

private class PreparePreview(
    private val nav: ShellNav,
    private val face: Face,
    private val list: List<Face>,
    private val source: GridSource,
) : () -> Unit {
    override fun invoke() {
        nav.prepare(ShellScreen.Preview(face, list, source))
    }
}
