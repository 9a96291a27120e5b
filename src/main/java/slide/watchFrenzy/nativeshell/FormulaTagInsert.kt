/*
 * Action that wraps its fixed tag in braces before inserting it into the shared text field value.
 * For example, tag "x" is inserted as "{x}" through insertFormulaTag.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class FormulaTagInsert(
    private val tag: String,
    private val value: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        insertFormulaTag(value, "{" + tag + "}")
    }
}
