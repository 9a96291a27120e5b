package slide.watchFrenzy.nativeshell

/**
 * Click action for one face cell: hands the draft to the pick callback, then dismisses the sheet.
 */
class StudioFacePickAction(
    private val onPick: (StudioDraft) -> Unit,
    private val draft: StudioDraft,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Pick runs before dismiss so the callback sees the draft while the sheet is still open.
        onPick(draft)
        onDismiss()
    }
}
