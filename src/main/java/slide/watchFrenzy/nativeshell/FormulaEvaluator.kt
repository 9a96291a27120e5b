/*
 * A function object that turns a formula string into text through evalFormula. It passes along the
 * fixed 24-hour flag and the shared current-time state it was built with.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import java.time.LocalDateTime

private class FormulaEvaluator(
    private val use24Hour: Boolean,
    private val now: MutableState<LocalDateTime>
) : (String) -> String {
    override fun invoke(formula: String): String {
        return evalFormula(use24Hour, now, formula)
    }
}
