/*
 * Deletes one expression through the API. On success it drops that id from the shown rows, and on
 * failure it bumps the reload counter instead.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun deleteStudioExpression(
    expression: StudioExpression,
    onLibraryChanged: () -> Unit,
    rows: MutableState<List<StudioExpression>>,
    reload: MutableIntState,
    deleting: MutableState<Boolean>,
    pendingDelete: MutableState<StudioExpression?>,
) {
    runCatching { StudioExpressionsApi.delete(expression.id) }
        .onSuccess {
            rows.value = rows.value.filter { it.id != expression.id }
            onLibraryChanged()
        }
        .onFailure { reload.intValue++ }
    // These run after either outcome, so the deleting and pending-delete state resets even when
    // the call throws.
    deleting.value = false
    pendingDelete.value = null
}
