/*
 * Records the expression's name as last inserted, gives a haptic tap, then passes its expression
 * text to onInsert.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

private class InsertExpressionAction(
    private val expression: StudioExpression,
    private val haptics: Haptics,
    private val onInsert: (String) -> Unit,
    private val lastInsertedName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        lastInsertedName.value = expression.name
        haptics.tap()
        onInsert(expression.expression)
    }
}
