/*
 * Callback that inserts whatever tag string it receives into the shared text field value through
 * insertFormulaTag. Unlike FormulaTagInsert, it adds no braces.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class FormulaInsertion(
    private val value: MutableState<TextFieldValue>
) : (String) -> Unit {
    override fun invoke(tag: String) {
        insertFormulaTag(value, tag)
    }
}
