/*
 * Fetches a preset's image, then either replaces the editor's segments with the preset or shows a
 * failure toast.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPresetIntoEditor(preset: StudioSegmentPreset, dir: File, i: Int, history: SnapshotStateList<StudioDoc>, docState: MutableState<StudioDoc>, gestureState: MutableState<String?>, dirtyState: MutableState<Boolean>, reloadTickState: MutableIntState, toastState: MutableState<String?>) {
    // The blocking download and save run on the IO dispatcher. The state updates below then resume
    // on the caller's context.
    val saved = withContext(Dispatchers.IO) { fetchPresetImage(preset, dir) }
    if (saved != null) {
        replaceSegments(history, docState, gestureState, dirtyState, reloadTickState, i, preset, saved.first)
    } else {
        setToast(toastState, "Couldn't load that preset")
    }
}
