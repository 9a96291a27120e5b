/*
 * Opens the menu by setting its shared flag to true when invoked.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
