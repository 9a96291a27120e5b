/*
 * Closes the menu, then stores the held draft in detailsFor, the state naming which draft's
 * details to show.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal class HideMenuAndShowDetailsAction(
    private val dr: StudioDraft,
    private val menu: MutableState<Boolean>,
    private val detailsFor: MutableState<StudioDraft?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        detailsFor.value = dr
    }
}
