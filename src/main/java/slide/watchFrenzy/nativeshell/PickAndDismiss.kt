/*
 * Calls onPick with the stored pick first, then onDismiss.
 */
package slide.watchFrenzy.nativeshell

private class PickAndDismiss(
    private val onPick: (StudioPick) -> Unit,
    private val pick: StudioPick,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onPick(pick); onDismiss() }
}
