/*
 * Toggles the shared formula warning for one tag. If the warning already equals this tag it is
 * cleared to null; otherwise it is set to this tag.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private class FormulaWarningToggle(
    private val tag: String,
    private val warning: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setFormulaWarning(warning, if (formulaWarning(warning) == tag) null else tag)
    }
}
