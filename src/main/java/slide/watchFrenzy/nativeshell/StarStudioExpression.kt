/*
 * Sends a star toggle to the API and writes the returned starred flag and count into the matching
 * row. On failure it writes back the values the passed expression had before the optimistic
 * change, and flags a needed sign-in.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal suspend fun starStudioExpression(
    expression: StudioExpression,
    starNeedsLogin: MutableState<Boolean>,
    rows: MutableState<List<StudioExpression>>,
) {
    runCatching { StudioExpressionsApi.star(expression.id) }
        .onSuccess { (starred, starCount) -> updateStarRow(rows, expression, starred, starCount) }
        .onFailure { e ->
            updateStarRow(rows, expression, expression.starred, expression.starCount)
            if (e is StudioSignInNeeded) starNeedsLogin.value = true
        }
}
