/*
 * Acts as a click handler for starring: it flips the row locally at once, then confirms or rolls
 * back through the API in the given scope.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StarToggle(
    private val expression: StudioExpression,
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val rows: MutableState<List<StudioExpression>>,
    private val starNeedsLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val wasStarred = expression.starred
        haptics.tick()
        // For example, starred with count 3 becomes unstarred with 2, and unstarred with 0 becomes
        // starred with 1. The count never drops below 0.
        updateStarRow(
            rows,
            expression,
            starred = !wasStarred,
            starCount = (expression.starCount + if (wasStarred) -1 else 1).coerceAtLeast(0),
        )
        // This passes the pre-toggle expression, so a failure restores its original values.
        scope.launch { starStudioExpression(expression, starNeedsLogin, rows) }
    }
}
