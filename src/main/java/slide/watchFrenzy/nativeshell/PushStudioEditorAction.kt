/*
 * Pushes the editor screen for the held draft onto the navigation.
 */
package slide.watchFrenzy.nativeshell

internal class PushStudioEditorAction(
    private val nav: ShellNav,
    private val dr: StudioDraft,
) : () -> Unit {
    override fun invoke() {
        nav.push(ShellScreen.StudioEditor(dr))
    }
}
