/*
 * When invoked, copies one StudioExpression into the edit form's state holders and opens the form.
 * It loads editId with the expression's id, clears any earlier form error, and sets showForm true
 * last.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private class FillEditFormAction(
    private val expression: StudioExpression,
    private val editId: MutableState<String?>,
    private val fName: MutableState<String>,
    private val fExpr: MutableState<String>,
    private val fDesc: MutableState<String>,
    private val fVisibility: MutableState<String>,
    private val fCategory: MutableState<String>,
    private val fAttribute: MutableState<String>,
    private val fShortcut: MutableState<String>,
    private val formError: MutableState<String?>,
    private val showForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editId.value = expression.id; fName.value = expression.name; fExpr.value = expression.expression
        fDesc.value = expression.description; fVisibility.value = expression.visibility
        // A null attributeType falls back to "other".
        fCategory.value = expression.category; fAttribute.value = expression.attributeType ?: "other"
        // Drops a leading "u_", so "u_tap" shows as "tap" and other shortcuts stay unchanged.
        fShortcut.value = expression.shortcut.removePrefix("u_")
        formError.value = null; showForm.value = true
    }
}
