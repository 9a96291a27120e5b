/*
 * Closes the menu by setting its shared flag to false when invoked.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class HideMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
