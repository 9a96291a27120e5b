/*
 * A click handler that closes the menu and stores the draft in deleting instead of deleting it.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class RequestDeleteAction(
    private val dr: StudioDraft,
    private val menuOpen: MutableState<Boolean>,
    private val deleting: MutableState<StudioDraft?>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
        setDeleting(deleting, dr)
    }
}
