/*
 * Copies each row whose id matches with the new star flag and count, and keeps all other rows and
 * the order unchanged.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

internal fun updateStarRow(
    state: MutableState<List<StudioExpression>>,
    expression: StudioExpression,
    starred: Boolean,
    starCount: Int,
) {
    state.value = state.value.map {
        if (it.id == expression.id) it.copy(starred = starred, starCount = starCount) else it
    }
}
