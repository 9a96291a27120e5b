/*
 * Closes the menu first, then pushes the editor screen for the held draft onto the navigation.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class HideMenuAndPushEditorAction(
    private val nav: ShellNav,
    private val dr: StudioDraft,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        nav.push(ShellScreen.StudioEditor(dr))
    }
}
