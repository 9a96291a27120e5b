/*
 * Applies an image the user picked in the studio to the document, choosing one path by which
 * pending request is set: a new frame, an inline PNG parameter, a vectorized shape set that
 * replaces a layer's shapes or becomes a new layer, or a plain saved image. The pending flags are
 * checked in a fixed order and the first one found set wins. Each of these flags is cleared before
 * its background work starts. Plain images are either inserted as a new layer (`imageTarget` below
 * zero) or applied to the existing layer at `imageTarget`. All document edits go through `set`,
 * `change`, `replaceSegments` or `insert` together with `history`, `gesture` and `dirty`.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImage(
    baseDir: File,
    selected: MutableIntState,
    pendingFrame: MutableState<Boolean>,
    ctx: Context,
    uri: Uri,
    toast: MutableState<String?>,
    doc: MutableState<StudioDoc>,
    history: SnapshotStateList<StudioDoc>,
    gesture: MutableState<String?>,
    dirty: MutableState<Boolean>,
    pendingUpload: MutableState<String?>,
    pendingSegReplace: MutableState<String?>,
    reloadTick: MutableIntState,
    pendingSegments: MutableState<String?>,
    pendingAdd: MutableState<StudioAddOption?>,
    imageTarget: MutableIntState,
    scope: CoroutineScope,
    dir: MutableState<File?>,
) {
    // The target index is read once, before any suspension, so every branch edits the layer that
    // was selected when the pick arrived.
    val target = selected.intValue
    // A new frame is appended to the selected layer's backtick-separated paths.
    if (pendingFrame.value) {
        pendingFrame.value = false
        // Only the first component of the result is used, the saved file name; a null result shows
        // a toast and leaves the document unchanged.
        val (savedName) = withContext(Dispatchers.IO) { saveImageTask2(ctx, uri, baseDir) }
            ?: run { toast.value = "Couldn't open that image"; return }
        val current = doc.value.layer(target)?.get("paths") ?: ""
        // Empty pieces are dropped, so an empty or missing `paths` yields just the new name; for
        // example, "a.png`b.png" plus "c.png" is joined back as "a.png`b.png`c.png".
        val paths = current.split('`').filter { it.isNotEmpty() } + savedName
        set(doc, history, gesture, dirty, target, "paths", paths.joinToString("`"))
        return
    }
    // Custom-PNG slot: stored inline as a PNG data: URI in one undoable change.
    pendingUpload.value?.let { slot ->
        pendingUpload.value = null
        // The image is encoded off the main thread, and a null result aborts with a toast.
        val png = withContext(Dispatchers.IO) { pngEncodeTask(ctx, uri) }
            ?: run { toast.value = "Couldn't open that image"; return }
        // Wrapping the update in `change` records it in history as a single step.
        change(history, doc, gesture, dirty) { updatePngLayer(target, slot, png, it) }
        return
    }
    // A custom face image to vectorize into this layer's shape set.
    pendingSegReplace.value?.let { name ->
        pendingSegReplace.value = null
        // Segmentation runs on Dispatchers.Default, the pool for CPU-bound work, rather than the
        // IO pool.
        val parsed = withContext(Dispatchers.Default) {
            importAndSegmentTask(ctx, uri, baseDir, name)
        } ?: run { toast.value = "Couldn't open that image"; return }
        // `parsed.second` holds the shapes; when it is empty, the document is left untouched.
        if (parsed.second.isEmpty()) {
            toast.value = "No shapes found in that image"; return
        }
        val seg = StudioSegmentPreset(
            "upload", name, "",
            "", parsed.first.second, parsed.first.third, parsed.second,
        )
        // `reloadTick` is passed along with the edit, alongside the first element of
        // `parsed.first`, which is kept out of the preset.
        replaceSegments(history, doc, gesture, dirty, reloadTick, target, seg, parsed.first.first)
        return
    }
    // A custom face image to vectorize into shapes (no source layer).
    pendingSegments.value?.let { name ->
        pendingSegments.value = null
        val parsed = withContext(Dispatchers.Default) {
            importAndSegmentTask2(ctx, uri, baseDir, name)
        } ?: run { toast.value = "Couldn't open that image"; return }
        if (parsed.second.isEmpty()) {
            toast.value = "No shapes found in that image"; return
        }
        val seg = StudioSegmentPreset(
            "upload", name, "",
            "", parsed.first.second, parsed.first.third, parsed.second,
        )
        // The new layer is appended at the end of the root's children.
        val child = StudioCatalog.segmentsLayer(seg, parsed.first.first)
        change(history, doc, gesture, dirty) {
            it.copy(root = it.root.copy(children = it.root.children + child))
        }
        // The selected index is read after the change, so it points at the last entry of `layers`.
        selected.intValue = doc.value.layers.size - 1
        return
    }
    // `r` holds the saved file name under images/, followed by the image's width and height;
    // `fitted` turns that size into the layer size.
    val r = withContext(Dispatchers.IO) { saveImageTask(ctx, uri, baseDir) }
        ?: run { toast.value = "Couldn't open that image"; return }
    val (w, h) = StudioImageImport.fitted(r.second, r.third)
    val addItem = pendingAdd.value
    // The type is taken from the first attribute pair whose key is "type".
    val addType = addItem?.attrs?.firstOrNull { it.first == "type" }?.second
    val tgt = imageTarget.intValue
    when {
        // Tappable hotspot element: the image becomes its paths entry.
        tgt < 0 && addItem != null && addType == "image_tap" ->
            insert(
                scope, dir, history, doc, gesture, dirty, selected, addItem,
                listOf(
                    "paths" to r.first,
                    "width" to w.toString(),
                    "height" to h.toString(),
                ),
            )
        // A face gets at most one photo slot.
        tgt < 0 && addItem != null && addType == "photo_slot" -> {
            // A new photo slot is refused if any layer already has type photo_slot.
            val has = doc.value.layers.any {
                it["type"] == "photo_slot"
            }
            if (has) {
                toast.value = "A face can only have one photo slot"
            } else {
                val src = File(baseDir, "images/${r.first}")
                // The saved file is processed in place before the square slot is inserted.
                withContext(Dispatchers.IO) { squareImageTask(src) }
                // The slot is always square, sized to the shorter side.
                val side = kotlin.math.min(w, h)
                insert(
                    scope, dir, history, doc, gesture, dirty, selected, addItem,
                    listOf(
                        "path" to r.first,
                        "width" to side.toString(),
                        "height" to side.toString(),
                    ),
                )
            }
        }
        // Every other pending add gets path, width and height; for example, "clock.gif" also gets
        // a type=gif entry appended after those three.
        tgt < 0 && addItem != null -> insert(
            scope, dir, history, doc, gesture, dirty, selected, addItem,
            listOf(
                "path" to r.first, "width" to w.toString(),
                "height" to h.toString(),
            ) +
                // A GIF is tagged with type=gif.
                if (r.first.endsWith(".gif")) {
                    listOf("type" to "gif")
                } else {
                    emptyList()
                },
        )
        // A photo slot's source is one undoable change; the slot's
        // width/height are left untouched.
        tgt >= 0 && doc.value.layer(tgt)?.get("type") == "photo_slot" -> {
            // The path is resolved the same way as in the new-slot branch, so the same processing
            // runs on a re-picked source.
            val src = File(baseDir, "images/${r.first}")
            withContext(Dispatchers.IO) {
                squareImageTask2(src)
            }
            change(
                history, doc, gesture, dirty,
            ) { withPathAt(tgt, r.first, it) }
        }
        // Re-pick for an existing layer: image_tap swaps its first path;
        // all but image_cond also take the picked size.
        tgt >= 0 -> change(
            history, doc, gesture, dirty,
        ) { withPicked(tgt, r, w, h, it) }
    }
    // Both are reset after any branch of the `when` finishes, so the next pick starts with no
    // pending add and no target.
    pendingAdd.value = null
    imageTarget.intValue = -1
}

// Store the PNG bytes in one parameter of a layer.
private fun updatePngLayer(
    idx: Int,
    slot: String,
    bytes: ByteArray,
    d: StudioDoc,
): StudioDoc =
    d.update(idx) { n ->
        withPngData(slot, bytes, n)
    }

// A custom sun-arc background also switches its background type to image.
private fun withPngData(
    key: String,
    bytes: ByteArray,
    n: XNode,
): XNode {
    // NO_WRAP keeps the Base64 text on one line, so the data URI stays a single attribute value.
    val updated = n.with(key, "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
    return if (key == "sunarc_bg_custom") updated.with("sunarc_bg_type", "image") else updated
}

// Replace a layer's asset path.
private fun withPathAt(
    idx: Int,
    path: String,
    d: StudioDoc,
): StudioDoc =
    d.update(idx) { n -> n.with("path", path) }

/**
 * Puts the picked file into layer `idx`; image_cond layers keep their current width and height.
 */
private fun withPicked(
    idx: Int,
    r: Triple<String, Int, Int>,
    w: Int,
    h: Int,
    d: StudioDoc,
): StudioDoc =
    d.update(idx) { n ->
        val picked = if (n["type"] == "image_tap") {
            // For example, "old.png`x.png" becomes "new.png`x.png", while an empty value becomes
            // "new.png".
            val paths = (n["paths"] ?: "").split('`').filter { it.isNotEmpty() }.toMutableList()
            if (paths.isEmpty()) {
                paths.add(r.first)
            } else {
                paths[0] = r.first
            }
            n.with("paths", paths.joinToString("`"))
        } else {
            n.with("path", r.first)
        }
        // The type is read from the unmodified node `n`; setting paths or path does not change it.
        if (n["type"] == "image_cond") {
            picked
        } else {
            picked.with("width", w.toString()).with("height", h.toString())
        }
    }
