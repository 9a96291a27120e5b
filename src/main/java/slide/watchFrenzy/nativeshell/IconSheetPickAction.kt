/*
 * Click handler that passes its pick to onPick, then calls onDismiss, in that order.
 */
package slide.watchFrenzy.nativeshell

internal class IconSheetPickAction(
    private val onPick: (StudioPick) -> Unit,
    private val pick: StudioPick,
    private val onDismiss: () -> Unit,
): () -> Unit {
    override fun invoke() {
        onPick(pick)
        onDismiss()
    }
}
