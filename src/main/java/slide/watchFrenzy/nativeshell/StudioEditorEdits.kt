package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The editor's document edits. Every edit goes through change(): the doc before it is kept in
// history (for undo) and the design is marked dirty. A gesture key (a stepper drag, say) makes a run
// of edits with the same key one undo step.

/** The most undo steps kept. */
private const val HISTORY_MAX = 100

/** Applies [fn] to the doc as one undoable edit, unless [key] continues the gesture in progress. */
internal fun change(
    history: SnapshotStateList<StudioDoc>,
    doc: MutableState<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    key: String? = null,
    fn: (StudioDoc) -> StudioDoc,
) {
    // The change is computed before anything is recorded, so an edit that leaves the doc equal
    // does nothing at all: no history entry, no dirty flag, and the gesture in progress stays as
    // it was.
    val before = doc.value
    val after = fn(before)
    if (after == before) return
    // A null key always makes a new undo step. A key equal to the gesture in progress adds no
    // entry, so undo goes straight back to the doc from before the run's first edit.
    if (key == null || key != gesture.value) {
        history.add(before)
        // The oldest entry is dropped, so at most HISTORY_MAX docs are kept and the earliest edits
        // can no longer be undone.
        if (history.size > HISTORY_MAX) history.removeAt(0)
    }
    // The key is stored even when null, so any keyless edit ends a run, and a later edit with the
    // same key starts a new undo step.
    gesture.value = key
    doc.value = after
    dirty.value = true
}

/** Sets attribute [key] of layer [i] to [value] (null removes it), with the values that go with it. */
internal fun set(
    doc: MutableState<StudioDoc>,
    history: SnapshotStateList<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    i: Int,
    key: String,
    value: String?,
    gestureKey: String? = null,
) = change(history, doc, gesture, dirty, gestureKey) { d ->
    d.update(i) { n ->
        var l = n.with(key, value)
        // Companion values are only added when setting a value; removing an attribute leaves its
        // companions in place.
        if (value != null) StudioRow.companions(key, value).forEach { (k, v) -> l = l.with(k, v) }
        // A reveal segments layer is sliced again when its direction or count changes.
        if (key == "reveal_direction" || key == "reveal_count") StudioCatalog.reslice(l) else l
    }
}

/**
 * Adds a new layer for the add option [option] (its attributes plus [extra]) on top of the design,
 * fetches the option's assets into the design folder and selects the new layer.
 */
internal fun insert(
    scope: CoroutineScope,
    dir: MutableState<File?>,
    history: SnapshotStateList<StudioDoc>,
    doc: MutableState<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    selected: MutableIntState,
    option: StudioAddOption,
    extra: List<Pair<String, String>> = emptyList(),
) {
    val layer = StudioCatalog.newLayer(option, extra)
    // The assets download in the background and are not waited for, so the layer is added at once.
    // Nothing is fetched while the design folder is still unknown.
    dir.value?.let { d -> if (option.assets.isNotEmpty()) scope.launch { StudioCatalog.fetchAssets(option.assets, d) } }
    change(history, doc, gesture, dirty) { it.copy(root = it.root.copy(children = it.root.children + layer)) }
    // The new layer is appended after the others, so it is the last one and gets selected.
    selected.intValue = doc.value.layers.size - 1
}

/** Gives layer [i] the shapes of [preset], drawn from the image saved as [path]. */
internal fun replaceSegments(
    history: SnapshotStateList<StudioDoc>,
    doc: MutableState<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    reloadTick: MutableIntState,
    i: Int,
    preset: StudioSegmentPreset,
    path: String,
) {
    // The new segments layer is built once, outside change(), so it is not rebuilt if the edit
    // function runs again.
    val fresh = StudioCatalog.segmentsLayer(preset, path)
    change(history, doc, gesture, dirty) { d ->
        d.update(i) { n ->
            var l = n
            // The new image brings its own size, kind and shapes; position and colours stay.
            for (k in listOf("segmentation", "path", "width", "height", "original_width", "original_height")) l = l.with(k, fresh[k])
            // Only children named "Segments" are swapped for the new ones; any other children of
            // the layer stay.
            l.copy(children = l.children.filterNot { it.name == "Segments" } + fresh.children)
        }
    }
    // Bumped so the preview reloads the new image even if the doc's XML happens to match what it
    // showed before.
    reloadTick.intValue++
}

/** Adds the layers of the studio component [c] on top of the design. */
internal suspend fun insertComponent(
    scope: CoroutineScope,
    dir: MutableState<File?>,
    history: SnapshotStateList<StudioDoc>,
    doc: MutableState<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    selected: MutableIntState,
    reloadTick: MutableIntState,
    toast: MutableState<String?>,
    c: StudioComponent,
) {
    // Without a design folder this silently does nothing.
    val d = dir.value ?: return
    // Any failure to get the layers, like an empty result, ends in the same toast and leaves the
    // doc untouched.
    val layers = runCatching { StudioComponentsApi.layers(c, d) }.getOrNull()
    if (layers.isNullOrEmpty()) {
        setToast(toast, "Couldn't add ${c.name}")
        return
    }
    // Taken before the change: the new layers are appended, so the first of them lands at the old
    // layer count.
    val first = doc.value.layers.size
    change(history, doc, gesture, dirty) { it.copy(root = it.root.copy(children = it.root.children + layers)) }
    selected.intValue = first
    reloadTick.intValue++
}

internal fun setToast(toast: MutableState<String?>, text: String?) {
    toast.value = text
}
