/*
 * Takes the head of StudioComponentsApi.list() and hands it to insertComponent, which does the
 * editing, passing every editor state holder through unchanged.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// Inserts the first component of the catalog, if the catalog has any.
internal suspend fun insertFirstComponent(
    scope: CoroutineScope,
    dir: MutableState<java.io.File?>,
    history: SnapshotStateList<StudioDoc>,
    doc: MutableState<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    selected: MutableIntState,
    reloadTick: MutableIntState,
    toast: MutableState<String?>,
) {
    // firstOrNull yields null for an empty catalog instead of throwing, so that case changes no
    // state here.
    val first = StudioComponentsApi.list().firstOrNull()
    if (first != null) {
        insertComponent(scope, dir, history, doc, gesture, dirty, selected, reloadTick, toast, first)
    }
}
