/*
 * When invoked, stores the given expression as pendingDelete without deleting anything itself.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private class SetPendingDeleteAction(
    private val r: StudioExpression,
    private val pendingDelete: MutableState<StudioExpression?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = r }
}
