/*
 * Click action for one choice: the haptic tick plays only when the choice differs from the current
 * value.
 */
package slide.watchFrenzy.nativeshell

internal class StudioChoiceSheetPick(
    private val value: String,
    private val current: String,
    private val haptics: Haptics,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (value != current) {
            haptics.tick()
        }
        // onPick runs even when value equals current, and it runs before onDismiss.
        onPick(value)
        onDismiss()
    }
}
