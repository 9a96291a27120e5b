/*
 * Hosts the studio editor for one draft and the helpers it uses to open, arrange and fill a
 * design's working folder. On start, the screen copies the draft into a cache folder (from a
 * template, an import, local storage or the server cache), lays any recovered work over it, and
 * parses the folder into a StudioDoc held in Compose state. The preview, the layer strip, the
 * inspector and every sheet read that one doc. Each edit goes through change() with the shared
 * history, gesture and dirty states, and an image picked from the system picker is routed by the
 * pending states to pickImage. Done saves through saveAndLeave, a background stop writes a
 * recovery copy, and Publish hands non-null copies of the editor's state to publish.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lorriza.render.LiveFaceView
import lorriza.render.WMRender
import slide.watchFrenzy.LegacyMigrator
import slide.watchFrenzy.StudioStorage

/** The nine anchor points a layer can be aligned by. */
private val ALIGNMENTS = listOf(
    "tl" to "Top Left", "tc" to "Top Centre", "tr" to "Top Right",
    "cl" to "Centre Left", "cc" to "Centre", "cr" to "Centre Right",
    "bl" to "Bottom Left", "bc" to "Bottom Centre", "br" to "Bottom Right",
)

/**
 * The studio editor for one draft: the face preview, the strip of its layers (tap to select,
 * long-press and drag to reorder), the inspector rows of the selected layer with their sheets, the
 * add-layer sheet, undo, and saving (Done) back to the draft. Unsaved work is kept for recovery
 * when the app goes to the background.
 */
@Composable
fun StudioEditorScreen(draft: StudioDraft, nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // The states below are shared by reference with the strip, the inspector, the sheets and the
    // edit helpers, so every part of the screen sees each edit at once.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Stays null until openDesign has built the working folder. Everything under the top bar waits
    // for it, and asset and image work returns early without it.
    val dir = remember { mutableStateOf<File?>(null) }
    val doc = remember { mutableStateOf(StudioDoc(XNode("Watch", listOf("name" to draft.name, "shape" to draft.shape)))) }
    // Holds the undo stack: change() pushes the doc as it was before each new step, and Undo pops
    // the last entry.
    val history = remember { mutableStateListOf<StudioDoc>() }
    // Holds the key of the edit gesture in progress. Setting it to null makes the next keyed edit
    // start a new undo step.
    val gesture = remember { mutableStateOf<String?>(null) }
    // Set by every change and by Undo. It decides whether Done saves, whether Back asks first, and
    // whether a stop writes a recovery copy.
    val dirty = remember { mutableStateOf(false) }
    // Holds the index of the selected layer, or -1 for none, in which case the design panel shows
    // instead of the inspector.
    val selected = remember { mutableIntStateOf(-1) }
    // Bumped when files in the folder change while the XML may not, such as a new font, a
    // component or replaced segments, so that the previews reload.
    val reloadTick = remember { mutableIntStateOf(0) }
    // Holds a short message shown at the bottom. The effect further down clears it.
    val toast = remember { mutableStateOf<String?>(null) }
    // A new design has no draft id until it is first saved.
    val draftId = remember { mutableStateOf(if (draft.template == null) draft.id else null) }
    // Blocks a second save while one runs and shows the dimmed spinner overlay.
    val saving = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Holds at most one editor sheet open at a time. Every sheet's dismiss sets this back to null.
    var sheet by remember { mutableStateOf<EditorSheet?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Holds the colour row whose picker sheet is open. It is separate from sheet, so the picker
    // can sit over the eyedropper flow.
    var colourFor by remember { mutableStateOf<StudioRow.Colour?>(null) }
    // The colour row the eyedropper samples the face for, with the face's snapshot.
    var dropper by remember { mutableStateOf<Pair<StudioRow.Colour, Bitmap>?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var publishing by remember { mutableStateOf(false) }
    var layerTree by remember { mutableStateOf(false) }
    // What the next picked image is for; see pickImage.
    val pendingFrame = remember { mutableStateOf(false) }
    // Holds the id of the custom image slot action waiting for a picked image.
    val pendingUpload = remember { mutableStateOf<String?>(null) }
    // Holds the segment kind whose preset on the selected layer is being replaced by a picked
    // image.
    val pendingSegReplace = remember { mutableStateOf<String?>(null) }
    // Holds the segment kind of a new segments layer to be made from a picked image.
    val pendingSegments = remember { mutableStateOf<String?>(null) }
    // Holds the add option whose new layer waits for its picked image.
    val pendingAdd = remember { mutableStateOf<StudioAddOption?>(null) }
    // Holds the layer index the picked image is for, or -1 when the image makes a new layer.
    // pickImageFor sets it just before the picker opens.
    val imageTarget = remember { mutableIntStateOf(-1) }
    // Shared by the live preview, which sets its view, and the eyedropper, which takes the
    // snapshot and maps touches to pixels.
    val probe = remember { StudioFaceProbe() }
    // True when the shape code starts with "A". It is passed to the inspector's row builder and to
    // the asset sheet.
    val apple = draft.shape.startsWith("A")

    // When the pick is cancelled (null uri), or the folder is not ready, every pending target is
    // reset so that a later pick cannot go to a stale purpose. Cancellation is rethrown so the
    // scope can stop, and any other failure becomes a toast.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val d = dir.value
        if (uri == null || d == null) {
            pendingFrame.value = false; pendingUpload.value = null; pendingSegReplace.value = null
            pendingSegments.value = null; pendingAdd.value = null; imageTarget.intValue = -1
        } else scope.launch {
            try {
                pickImage(d, selected, pendingFrame, context, uri, toast, doc, history, gesture, dirty, pendingUpload,
                    pendingSegReplace, reloadTick, pendingSegments, pendingAdd, imageTarget, scope, dir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setToast(toast, "Couldn't open that image")
            }
        }
    }
    // The target must be set before launch, because the result callback reads it only when the
    // picker returns.
    fun pickImageFor(target: Int) { imageTarget.intValue = target; picker.launch("image/*") }

    LaunchedEffect(draft) {
        try {
            val d = withContext(Dispatchers.IO) { openDesign(context, draft, draftId) }
            // Unsaved work kept from an earlier session of this design takes its place.
            val restored = withContext(Dispatchers.IO) { restoreDraft(context, draft, draftId.value ?: draft.id, d) }
            doc.value = StudioDoc.load(d)
            dir.value = d
            if (restored) { dirty.value = true; setToast(toast, "Restored your unsaved changes") }
            // The asset cache folder is set only the first time, under the app's cache directory.
            if (StudioCatalog.assetCache == null) StudioCatalog.assetCache = File(context.cacheDir, "studio-assets")
            // A child coroutine of the effect, so the add sheet's assets start downloading without
            // delaying the editor, and the work stops if the effect is cancelled.
            launch(Dispatchers.IO) { StudioCatalog.prefetchAddAssets() }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen mid-load is not reported as a load error.
            throw e
        } catch (e: Exception) {
            // Replaces the spinner with this text. The editor stays without a folder.
            loadError = e.message ?: "Couldn't open this design"
        }
    }

    // Keep unsaved work for recovery when the app leaves the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is attached once per owner.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            val d = dir.value
            // Writes a recovery copy only on ON_STOP, and only when there are unsaved edits and a
            // folder exists.
            if (event == Lifecycle.Event.ON_STOP && dirty.value && d != null) {
                // Every known id of the design goes along, with nulls dropped. The flag is true
                // while no draft id is known yet.
                saveRecovery(context, listOfNotNull(draft.id, draft.publishedId, draftId.value), draftId.value == null,
                    doc.value, draft, d, doc.value.xml)
            }
        }
        lifecycle.addObserver(observer)
        StudioEditorLifecycleDisposable(lifecycle, observer)
    }
    // The preview effect is used only when the live renderer exists. Otherwise it disposes of
    // nothing.
    DisposableEffect(Unit) { if (WMRender.available) StudioEditorPreviewDisposable() else onDispose { } }
    // Keyed on the message itself, so a new toast restarts the 2.5 second timer, and a manual
    // clear cancels it.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(2500); toast.value = null } }

    // With unsaved edits, Back asks first through the dialog. Otherwise it leaves at once.
    fun leave() { if (dirty.value) confirmLeave = true else onBack() }
    // A second tap while saving is ignored. leaving is set before the coroutine starts so
    // saveAndLeave sees it from its first step.
    fun save() {
        if (saving.value) return
        leaving.value = true
        scope.launch { saveAndLeave(saving, draft, context, dir, doc, draftId, dirty, onBack, leaving, toast) }
    }
    // Enabled only while the screen is active, and routed through leave() so that system Back also
    // asks about unsaved work.
    BackHandler(enabled = active) { leave() }

    // These three states are shared between the root-level arrange gesture and the layer strip.
    // The bounds and origin are both recorded in root coordinates.
    val arranging = remember { mutableStateOf(false) }
    val stripBounds = remember { mutableStateOf(Rect.Zero) }
    val rootOrigin = remember { mutableStateOf(Offset.Zero) }
    // The arrange gesture is attached to the whole screen, so a drag that starts on the strip
    // still follows a finger that leaves it.
    Box(
        Modifier.fillMaxSize().background(StudioPalette.background)
            .onGloballyPositioned { rootOrigin.value = it.positionInRoot() }
            .pointerInput(Unit, StripArrangeGesture(arranging, stripBounds, rootOrigin)),
    ) {
        Column(Modifier.fillMaxSize()) {
            // The title is the design's own name when it is not blank, and the draft's name
            // otherwise.
            EditorTopBar(
                doc.value.root["name"]?.takeIf { it.isNotBlank() } ?: draft.name,
                canUndo = history.isNotEmpty(),
                onBack = ::leave,
                onUndo = {
                    haptics.tick()
                    doc.value = history.removeAt(history.size - 1)
                    gesture.value = null
                    dirty.value = true
                    if (selected.intValue >= doc.value.layers.size) selected.intValue = -1
                },
                onDone = { if (dirty.value) save() else onBack() },
                onPublish = { if (dir.value != null) publishing = true },
            )
            // Without a folder, only the spinner or the load error shows. return@Column leaves
            // just this column, so the overlays below still compose.
            val d = dir.value
            if (d == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val err = loadError
                    if (err != null) Text(err, color = Color.Red, modifier = Modifier.padding(24.dp))
                    else ShellSpinner(color = StudioPalette.accent)
                }
                return@Column
            }
            // A drag on the face adds the moved distance to x and y and truncates the result. For
            // example, x "10" with dx 5.7 gives 15.7, stored as "15". A value that is not a number
            // counts as 0. Each drag end is its own undo step.
            FacePreview(draft, d, doc, selected, reloadTick, probe, Modifier.fillMaxWidth().weight(0.42f)) { i, dx, dy ->
                change(history, doc, gesture, dirty) { dd ->
                    dd.update(i) { n ->
                        n.with("x", ((n["x"]?.toFloatOrNull() ?: 0f) + dx).toInt().toString())
                            .with("y", ((n["y"]?.toFloatOrNull() ?: 0f) + dy).toInt().toString())
                    }
                }
            }
            // The first lambda opens the layer tree sheet and the trailing one opens the add-layer
            // sheet.
            LayerStrip(d, doc, history, gesture, dirty, selected, arranging, stripBounds, haptics, { layerTree = true }) { adding = true }
            Box(Modifier.fillMaxWidth().weight(0.58f)) {
                // Null when nothing is selected or the index is out of range, and in both cases
                // the design panel shows.
                val layer = doc.value.layer(selected.intValue)
                if (layer == null) {
                    DesignPanel(d, doc, history, gesture, dirty) { adding = true }
                } else {
                    // A null value marks the end of a slider drag. It only clears the gesture so
                    // the next drag is a separate undo step, and it writes nothing.
                    Inspector(layer, apple, { key, value, gestureKey ->
                        if (value == null) gesture.value = null
                        else set(doc, history, gesture, dirty, selected.intValue, key, value, gestureKey)
                    }) { row ->
                        val i = selected.intValue
                        // The layer type decides what an Image row opens.
                        val type = layer["type"] ?: ""
                        // Each row kind opens the sheet that edits it, seeded with the layer's
                        // current value. Choice rows fall back to the row's default, and alignment
                        // falls back to "cc".
                        when (row) {
                            is StudioRow.Formula -> sheet = EditorSheet.Formula(row.label, row.key, layer[row.key] ?: "")
                            is StudioRow.Colour -> colourFor = row
                            is StudioRow.Choice -> sheet = EditorSheet.Choice(row.label, row.key, layer[row.key] ?: row.def)
                            is StudioRow.Font -> sheet = EditorSheet.Fonts(row.key, layer[row.key] ?: "")
                            is StudioRow.ListRow -> sheet = EditorSheet.ListEdit(row.label, row.key, row.spec, layer[row.key] ?: "")
                            StudioRow.Alignment -> sheet = EditorSheet.Align(layer["alignment"] ?: "cc")
                            // A segments layer changes its preset, a tap image edits its frames,
                            // an icon opens the icon picker, and any other layer picks a new image
                            // for itself.
                            StudioRow.Image ->
                                if (type == "segments") sheet = EditorSheet.SegChange(layer["segmentation"] ?: "bar")
                                else if (type == "image_tap") sheet = EditorSheet.Frames
                                else if (type == "icon") sheet = EditorSheet.IconPick
                                else pickImageFor(i)
                            is StudioRow.Action -> when (row.id) {
                                "photo" -> pickImageFor(i)
                                "frames" -> sheet = EditorSheet.Frames
                                // A custom image slot takes the picked image inline.
                                else -> if (row.id.endsWith("_custom")) { pendingUpload.value = row.id; pickImageFor(i) }
                                    else setToast(toast, "${row.label} isn't available here")
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

        // The step changes of the inspector.
        val stepLayer = doc.value.layer(selected.intValue)
        // The index and layer are read at this composition, so every sheet below acts on the layer
        // selected when it composes.
        val i = selected.intValue
        val d = dir.value
        val type = stepLayer?.get("type") ?: ""
        // Has no gesture key, so each sheet edit is its own undo step.
        fun setAttr(key: String, value: String?) = set(doc, history, gesture, dirty, i, key, value)

        // Each branch closes its sheet by setting sheet to null in its dismiss callback.
        when (val s = sheet) {
            null -> {}
            is EditorSheet.Choice -> StudioChoiceSheet(s.label, StudioCatalog.choices(s.key, type), s.current, { setAttr(s.key, it) }) { sheet = null }
            is EditorSheet.Align -> StudioChoiceSheet("Alignment", ALIGNMENTS, s.current, { setAttr("alignment", it) }) { sheet = null }
            is EditorSheet.Fonts -> if (d != null) StudioFontSheet(d, s.current, { f -> if (f != null) { setAttr(s.key, f); reloadTick.intValue++ } }) { sheet = null }
            is EditorSheet.Formula -> StudioFormulaSheet(s.label, s.current, draft.shape, { setAttr(s.key, it) }) { sheet = null }
            is EditorSheet.ListEdit -> StudioFormulaSheet(s.label, s.current, draft.shape, { setAttr(s.key, it) }) { sheet = null }
            is EditorSheet.Pick -> StudioPickSheet(s.option.label, StudioCatalog.pickers[s.kind].orEmpty(), false, { p ->
                scope.launch { pickAttrs(p, d, toast)?.let { insert(scope, dir, history, doc, gesture, dirty, selected, s.option, it) } }
            }) { sheet = null }
            // The picked icon's attributes are folded onto the selected layer in one change, so
            // the icon swap is a single undo step. If pickAttrs fails, nothing changes.
            EditorSheet.IconPick -> StudioPickSheet("Icons", StudioCatalog.pickers["icons"].orEmpty(), true, { p ->
                scope.launch { pickAttrs(p, d, toast)?.let { a -> change(history, doc, gesture, dirty) { dd -> dd.update(i) { n -> a.fold(n) { l, (k, v) -> l.with(k, v) } } } } }
            }) { sheet = null }
            is EditorSheet.Segments -> StudioSegmentSheet(s.kind, { p ->
                scope.launch {
                    // A missing folder gives null here as well, so it shows the same toast as a
                    // failed preset load. On success the new segments layer goes on top and is
                    // selected.
                    val saved = d?.let { withContext(Dispatchers.IO) { saveSegmentPreset(p, it) } }
                    if (saved == null) setToast(toast, "Couldn't load that preset")
                    else {
                        val child = StudioCatalog.segmentsLayer(p, saved.first)
                        change(history, doc, gesture, dirty) { dd -> dd.copy(root = dd.root.copy(children = dd.root.children + child)) }
                        selected.intValue = doc.value.layers.size - 1
                    }
                }
            }, { pendingSegments.value = s.kind; pickImageFor(-1) }) { sheet = null }
            is EditorSheet.SegChange -> StudioSegmentSheet(s.kind, { p ->
                if (d != null) scope.launch { loadPresetIntoEditor(p, d, i, history, doc, gesture, dirty, reloadTick, toast) }
            }, { pendingSegReplace.value = s.kind; pickImageFor(i) }) { sheet = null }
            is EditorSheet.Assets -> StudioAssetSheet(s.kind, apple, { sheet = null }) { a ->
                scope.launch { assetAttrs(s.kind, a, d, toast)?.let { insert(scope, dir, history, doc, gesture, dirty, selected, s.option, it) } }
            }
            is EditorSheet.Faces -> StudioFacePickSheet({ f ->
                insert(scope, dir, history, doc, gesture, dirty, selected, s.option, listOf("link" to (f.publishedId ?: f.id), "name" to f.name))
            }) { sheet = null }
            EditorSheet.Components -> StudioComponentSheet({ sheet = null }) { c ->
                sheet = null
                scope.launch { insertComponent(scope, dir, history, doc, gesture, dirty, selected, reloadTick, toast, c) }
            }
            is EditorSheet.SeriesType -> StudioChoiceSheet("Series Type", StudioCatalog.choices("series"), "", { v ->
                insert(scope, dir, history, doc, gesture, dirty, selected, s.option, listOf("series" to v))
            }) { sheet = null }
            is EditorSheet.ChartSource -> StudioChoiceSheet("Data Source", StudioCatalog.choices("data_points"), "", { v ->
                insert(scope, dir, history, doc, gesture, dirty, selected, s.option, listOf("chart_type" to s.chartType, "data_points" to v))
            }) { sheet = null }
            // The frames are the layer's paths attribute, separated by backticks with empty pieces
            // dropped. Removing an index rebuilds it; for example, "a.png`b.png" without index 0
            // is "b.png". Removing the last frame stores an empty string.
            EditorSheet.Frames -> if (d != null && stepLayer != null) FramesSheet(d, stepLayer, {
                // pendingFrame tells pickImage that the next image is a frame added to layer i.
                pendingFrame.value = true; pickImageFor(i)
            }, { at ->
                val frames = (stepLayer["paths"] ?: "").split('`').filter { it.isNotEmpty() }.toMutableList().apply { removeAt(at) }
                setAttr("paths", frames.joinToString("`"))
            }) { sheet = null }
        }

        // An unset colour opens the picker at ffffff.
        colourFor?.let { row ->
            val original = stepLayer?.get(row.key) ?: "ffffff"
            // The picker's callbacks are, in order: live preview, final pick, and dismiss.
            StudioColourPickerSheet(row.label, original, { hex ->
                // The face previews the colour; one undo step covers the whole pick.
                set(doc, history, gesture, dirty, i, row.key, hex, "colour:${row.key}")
            }, { hex -> setAttr(row.key, hex); gesture.value = null }, { colourFor = null; gesture.value = null },
                // Sampling the face needs the live renderer's picture.
                if (WMRender.available) { { probe.capture()?.let { shot -> dropper = row to shot } } } else null)
        }

        // While the dropper is open, a dimmed overlay covers the screen and the handler maps
        // touches onto the snapshot taken when the dropper opened.
        dropper?.let { (row, shot) ->
            val view = LocalView.current
            // The finger's position, the sampled pixel and its colour. They are remembered per
            // dropper session and updated by the gesture handler.
            val touch = remember { mutableStateOf<Offset?>(null) }
            val pixel = remember { mutableStateOf<Pair<Int, Int>?>(null) }
            val colour = remember { mutableStateOf<Int?>(null) }
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)).pointerInput(shot, EyedropperGestureHandler(
                    { c ->
                        if (c != null) set(doc, history, gesture, dirty, i, row.key, "%06x".format(c and 0xFFFFFF), "colour:${row.key}")
                        // Clearing the gesture before closing ends the sampling run, so the next
                        // colour edit starts a new undo step.
                        gesture.value = null
                        dropper = null
                    },
                    probe, view, shot, touch, pixel,
                    { c -> set(doc, history, gesture, dirty, i, row.key, "%06x".format(c and 0xFFFFFF), "colour:${row.key}") },
                    colour,
                )),
            ) {
                val at = touch.value
                val c = colour.value
                // The loupe is 72 dp wide, so shifting it 36 dp centres it on the finger, and 108
                // dp lifts it above the finger. The colour is drawn fully opaque because the
                // sampled value has no alpha.
                if (at != null && c != null) Box(
                    Modifier.graphicsLayer { translationX = at.x - 36.dp.toPx(); translationY = at.y - 108.dp.toPx() }
                        .size(72.dp).clip(CircleShape).background(Color(c or 0xFF000000.toInt())).border(3.dp, Color.White, CircleShape),
                )
                Text("Drag over the face to pick a colour", Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp),
                    color = Color.White, fontSize = 14.sp)
            }
        }

        // The sheet closes before the option is handled. The action string then chooses a
        // follow-up sheet or the picker, and an option with no matching action is inserted at
        // once.
        if (adding) StudioAddSheet(draft.shape, { adding = false }) { option ->
            adding = false
            val action = option.action
            // Holds the option's own type attribute, used only to catch segments options whose
            // action does not say so.
            val optType = option.attrs.firstOrNull { it.first == "type" }?.second
            // Branches are tried in order. For example, "segments:ring" gives kind "ring", while
            // "segments" with no colon, or a null action on a segments-type option, gives "bar".
            when {
                // The layer is made only after an image is picked, so the option waits in
                // pendingAdd, with -1 meaning a new layer.
                action == "image" -> { pendingAdd.value = option; pickImageFor(-1) }
                action == "component" || action == "components" -> sheet = EditorSheet.Components
                action == "faces" || action == "link" -> sheet = EditorSheet.Faces(option)
                action?.startsWith("assets:") == true -> sheet = EditorSheet.Assets(action.substringAfter(':'), option)
                action?.startsWith("pick:") == true -> sheet = EditorSheet.Pick(action.substringAfter(':'), option)
                action == "series" -> sheet = EditorSheet.SeriesType(option)
                action?.startsWith("chart:") == true -> sheet = EditorSheet.ChartSource(option, action.substringAfter(':'))
                action?.startsWith("segments") == true || optType == "segments" ->
                    sheet = EditorSheet.Segments(action?.substringAfter(':', "bar") ?: "bar")
                else -> insert(scope, dir, history, doc, gesture, dirty, selected, option)
            }
        }

        // Choosing a layer in the tree selects it and closes the tree.
        if (layerTree) StudioLayerTreeSheet(doc.value, selected.intValue, { layerTree = false }) { selected.intValue = it; layerTree = false }

        if (publishing && d != null) {
            // Uses the same name rule as the top bar's title.
            val name = doc.value.root["name"]?.takeIf { it.isNotBlank() } ?: draft.name
            StudioPublishSheet(
                name, draft.publishedId, { publishing = false }, device = draft.device,
                // The published face opens in its preview.
                onView = { id -> scope.launch { ShellApi.faceById(id)?.let { nav.push(ShellScreen.Preview(it)) } } },
            ) { progress, _, listing, access ->
                // The publish step works on its own non-null copies of the editor's state.
                val id = mutableStateOf(draftId.value ?: "")
                val published = mutableStateOf(draft.publishedId ?: "")
                publish(context, doc, id, draft, mutableStateOf(d), dirty, published, mutableStateOf<Face?>(null), progress, name, listing, access)
                draftId.value = id.value.ifEmpty { null }
            }
        }

        // Save leaves through save() once the save ends, and Discard leaves without writing
        // anything.
        if (confirmLeave) AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Save your changes?") },
            text = { Text("Your design has changes that aren't saved.") },
            confirmButton = { TextButton({ confirmLeave = false; save() }) { Text("Save") } },
            dismissButton = { TextButton({ confirmLeave = false; onBack() }) { Text("Discard") } },
        )

        // The dimmed spinner covers the screen while the save runs.
        if (saving.value) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
            ShellSpinner(color = StudioPalette.accent)
        }
        // Drawn last, so the toast sits above the sheets and the overlays.
        toast.value?.let { t ->
            Text(
                t,
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color(0xEE1F2937)).padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White, fontSize = 14.sp,
            )
        }
    }
}

/**
 * Makes the working folder of [draft]: a new design from its template, an imported folder, a draft
 * kept on this device, or a server draft's .watch (whose draft id goes to [draftId]).
 */
private fun openDesign(context: Context, draft: StudioDraft, draftId: MutableState<String?>): File {
    // The folder name is the draft id, with every character outside letters, digits, dot,
    // underscore and hyphen replaced by "_". For example, "local_a/b" becomes "local_a_b".
    val d = File(context.cacheDir, "studio-edit/" + draft.id.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    // Wiped first, so files from an earlier session of the same draft never mix into this one.
    d.deleteRecursively()
    d.mkdirs()
    val template = draft.template
    // A template is checked before local storage, so a draft with a template is never read from a
    // saved .watch.
    when {
        // An imported design's folder path follows the "import:" prefix.
        template != null && template.startsWith("import:") -> File(template.removePrefix("import:")).copyRecursively(d, overwrite = true)
        // A new design is only a watch.xml. It has no images or other assets yet.
        template != null -> File(d, "watch.xml").writeText(StudioDoc(newDesign(draft, template)).xml)
        draft.isLocal -> {
            // Local draft ids carry a "local_" prefix that the storage ids lack.
            val id = draft.id.removePrefix("local_")
            LegacyMigrator.buildWatchIfNeeded(context.applicationContext, id)
            unzip(StudioStorage(context.applicationContext).getWatchFile(id), d)
        }
        else -> {
            // A server draft's cached .watch comes with its draft id, which is stored so that
            // later saves and recovery use it.
            val (id, file) = StudioCache.watch(context, draft)
            draftId.value = id
            unzip(file, d)
        }
    }
    return d
}

/** The root of a new design from the New Design starting point [template]. */
private fun newDesign(draft: StudioDraft, template: String): XNode {
    // Builds each starter layer as if it were added from the catalog, with a fixed sequence number
    // so the layers keep their order.
    fun layer(label: String, seq: Int, vararg attrs: Pair<String, String>) =
        StudioCatalog.newLayer(StudioAddOption(label, "", attrs.toList(), emptyMap(), null), seq = seq)
    // The starter layers use time tags such as {dh}:{dmz}, which the formula preview fills in. Any
    // other template value starts with no layers.
    val layers = when (template) {
        "digital" -> listOf(
            layer("Time", 0, "type" to "text", "text" to "{dh}:{dmz}", "text_size" to "90", "y" to "-20"),
            layer("Date", 1, "type" to "text", "text" to "{ddw} {dd}", "text_size" to "32", "y" to "60"),
        )
        "analog" -> listOf(
            layer("Markers", 0, "type" to "markers", "markers_shape" to "Circle", "m_count" to "12", "radius" to "200"),
            layer("Date", 1, "type" to "text", "text" to "{dd}", "text_size" to "30", "x" to "120"),
        )
        else -> emptyList()
    }
    return XNode("Watch", listOf("name" to draft.name, "shape" to draft.shape), layers)
}

/** Unpacks the .watch [zip] into [dir], skipping entries that would land outside it. */
private fun unzip(zip: File, dir: File) {
    // Entries are read in archive order, and each file's bytes are copied from the stream up to
    // the end of its entry.
    ZipInputStream(zip.inputStream()).use { z ->
        while (true) {
            val entry = z.nextEntry ?: break
            val f = File(dir, entry.name)
            // An entry whose resolved path is not inside the folder is skipped. The added
            // separator stops a sibling such as "/c/ab" from passing as being inside "/c/a", and
            // an entry that resolves to the folder itself is skipped too.
            if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue
            if (entry.isDirectory) f.mkdirs() else {
                // Parent folders are made first, because an archive may list a file before its
                // folder entry, or without one.
                f.parentFile?.mkdirs()
                f.outputStream().use { z.copyTo(it) }
            }
        }
    }
}

/** The layer attributes for a catalog pick: its own, plus the image or SVG it brings, saved into [dir]. */
private suspend fun pickAttrs(p: StudioPick, dir: File?, toast: MutableState<String?>): List<Pair<String, String>>? {
    // Without a folder there is nowhere to save an image, so the pick yields nothing and shows no
    // toast.
    val d = dir ?: return null
    val attrs = p.attrs.toMutableList()
    // The saved image comes back as its path, width and height, and the size is fitted before it
    // goes onto the layer. If the save fails, a toast shows and pickAttrs returns null, so no
    // layer is made.
    p.image?.let { img ->
        val saved = withContext(Dispatchers.IO) { savePickImage(img, d) }
            ?: return null.also { setToast(toast, "Couldn't load that image") }
        val (w, h) = StudioImageImport.fitted(saved.second, saved.third)
        attrs += listOf("path" to saved.first, "width" to "$w", "height" to "$h")
    }
    p.svg?.let { svg ->
        val text = withContext(Dispatchers.IO) { fetchPickSvg(svg) } ?: return null.also { setToast(toast, "Couldn't load that image") }
        // The SVG gets a new file name in the folder, and its layer size comes from its viewBox
        // with 100.0 passed as the target.
        val name = StudioCatalog.svgName()
        withContext(Dispatchers.IO) { writeAssetFile(d, name, text) }
        val (w, h) = StudioCatalog.svgSize(StudioCatalog.viewBox(text), 100.0)
        attrs += listOf("path" to name, "width" to "$w", "height" to "$h")
    }
    return attrs
}

/** The layer attributes for an asset of [kind] (a hand, a background), saved into [dir]. */
private suspend fun assetAttrs(kind: String, a: StudioAsset, dir: File?, toast: MutableState<String?>): List<Pair<String, String>>? {
    // The same rule as pickAttrs applies: without a folder, no asset is added and no toast shows.
    val d = dir ?: return null
    // An SVG asset is written into the folder, and its layer attributes, including the asset's
    // pivot, come from the first half of svgAttrs' result.
    if (a.svg != null) {
        val text = fetchAssetSvg(a) ?: return null.also { setToast(toast, "Couldn't load that asset") }
        val name = StudioCatalog.svgName()
        withContext(Dispatchers.IO) { writeAssetFile(d, name, text) }
        return StudioAssets.svgAttrs(kind, text, name, a.pivot).first
    }
    // A bitmap asset is saved by kind and sized the same way as a picked image.
    val saved = withContext(Dispatchers.IO) { saveAssetImage(kind, a, d) } ?: return null.also { setToast(toast, "Couldn't load that asset") }
    val (w, h) = StudioImageImport.fitted(saved.second, saved.third)
    return listOf("path" to saved.first, "width" to "$w", "height" to "$h")
}

/** Moves the layer at [from] to [to], keeping the design's other children where they are. */
private fun moveLayer(d: StudioDoc, from: Int, to: Int): StudioDoc {
    // The target index applies after the removal. For example, with [L0, L1, L2], moving 0 to 2
    // removes L0 to give [L1, L2], and inserting at 2 gives [L1, L2, L0].
    val layers = d.layers.toMutableList()
    layers.add(to, layers.removeAt(from))
    val reordered = layers.iterator()
    // The reordered layers are fed back into the slots held by Layer children, in document order,
    // so other children keep their places. For example, [Sound, L0, L1, L2] becomes [Sound, L1,
    // L2, L0].
    return d.copy(root = d.root.copy(children = d.root.children.map { c -> if (c.name == "Layer") reordered.next() else c }))
}

/**
 * The top bar shows back, the design name, and Undo, Publish and Done. Undo is dimmed and cannot
 * be tapped when the history is empty.
 */
@Composable
private fun EditorTopBar(title: String, canUndo: Boolean, onBack: () -> Unit, onUndo: () -> Unit, onDone: () -> Unit, onPublish: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(10.dp).size(24.dp))
        Text(title, Modifier.weight(1f).padding(start = 8.dp), color = Color.White, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Undo", Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = canUndo, onClick = onUndo).padding(10.dp),
            color = if (canUndo) StudioPalette.foreground else StudioPalette.muted.copy(alpha = 0.3f), fontSize = 15.sp)
        Text("Publish", Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onPublish).padding(10.dp),
            color = StudioPalette.foreground, fontSize = 15.sp)
        Text("Done", Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDone).padding(10.dp),
            color = StudioPalette.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The face: the live renderer when the app has it (a tap selects a layer, a drag moves it);
 * otherwise the design's rendered tile or the draft's preview image.
 */
@Composable
private fun FacePreview(
    draft: StudioDraft, dir: File, doc: MutableState<StudioDoc>, selected: MutableIntState, reloadTick: MutableIntState,
    probe: StudioFaceProbe, modifier: Modifier, onMoved: (Int, Float, Float) -> Unit,
) {
    // The "R" shape, or no shape at all, draws a round face. Any other shape draws a rounded
    // square.
    val shape = if (draft.shape == "R" || draft.shape.isEmpty()) CircleShape else RoundedCornerShape(28.dp)
    Box(modifier.padding(12.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxHeight().aspectRatio(1f).clip(shape).background(Color.Black).border(1.dp, Color.White.copy(alpha = 0.15f), shape)) {
            // The live view is built once by the factory. The update block then runs again
            // whenever any state it reads changes.
            if (WMRender.available) {
                AndroidView(
                    factory = { c ->
                        LiveFaceView(c).also { v ->
                            v.editable = true
                            v.shape = draft.shape
                            // A tap on the face selects the tapped layer, and a finished drag
                            // reports the move to the screen through onMoved.
                            v.onSelect = { selected.intValue = it }
                            v.onDragEnd = onMoved
                            probe.view = v
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { v ->
                        reloadTick.intValue
                        v.watchPath = dir.path
                        v.reload(doc.value.xml, dir.path)
                        v.selectedLayer = selected.intValue
                    },
                )
            } else {
                // Without the live renderer, a still tile is rendered off the main thread. It is
                // redone when the XML or the tick changes.
                val xml = doc.value.xml
                val tile by produceState<Bitmap?>(null, xml, reloadTick.intValue) {
                    value = withContext(StudioTileCache.dispatcher) { loadLayerTile(dir, xml) }
                }
                val t = tile
                // Until the tile exists, or if rendering gives nothing, the draft's preview image
                // stands in.
                if (t != null) Image(t.asImageBitmap(), draft.name, Modifier.fillMaxSize())
                else AsyncImage(draft.previewUrl, draft.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }
}

/** The design's layers, top first is last: tap selects, long-press and drag reorders, "+" adds. */
@Composable
private fun LayerStrip(
    dir: File, doc: MutableState<StudioDoc>, history: SnapshotStateList<StudioDoc>, gesture: MutableState<String?>,
    dirty: MutableState<Boolean>, selected: MutableIntState, arranging: MutableState<Boolean>,
    stripBounds: MutableState<Rect>, haptics: Haptics, onTree: () -> Unit, onAdd: () -> Unit,
) {
    // The drag handler gets the layer count, and the tiles and indices come from this same list.
    val layers = doc.value.layers
    val density = LocalDensity.current
    // The distance from one tile's start to the next: 64 dp of tile plus 8 dp of spacing, in
    // pixels. For example, 72 dp at density 2 is 144 px.
    val step = with(density) { (64 + 8).dp.toPx() }
    // These states hold the drag: the dragged index, its translation, the finger's x, the distance
    // moved, whether arranging was already on, and which tile's menu is open. The handler updates
    // them and the tiles draw from them.
    val wasArranging = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf<Int?>(null) }
    val offset = remember { mutableFloatStateOf(0f) }
    val fingerX = remember { mutableFloatStateOf(0f) }
    val moved = remember { mutableFloatStateOf(0f) }
    val menuFor = remember { mutableStateOf<Int?>(null) }
    // The strip's bounds in root coordinates let the screen-wide arrange gesture tell when a touch
    // is on the strip.
    LazyRow(
        Modifier.fillMaxWidth().height(96.dp).onGloballyPositioned { stripBounds.value = it.boundsInRoot() },
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        itemsIndexed(layers) { i, l ->
            val index = rememberUpdatedState<Int?>(i)
            // Holds the tile's x within the row, recorded after layout for the drag handler.
            val left = remember { mutableFloatStateOf(0f) }
            val isSel = i == selected.intValue
            // Holds the design with only this one layer, so the tile renders just that layer over
            // the design's other children. It is recomputed only when this layer's node changes.
            val solo = remember(l) { StudioDoc(doc.value.root.copy(children = doc.value.root.children.filter { it.name != "Layer" } + l)).xml }
            // Until the tile renders, or if it renders nothing, the type's glyph shows instead.
            val tile by produceState<Bitmap?>(null, solo) { value = withContext(StudioTileCache.dispatcher) { loadLayerTile(dir, solo) } }
            Box {
                // The dragged tile follows the finger's offset and grows by 8%. While arranging,
                // every tile gets a border, and the selected tile's border is the accent colour.
                Column(
                    Modifier.width(64.dp)
                        .onGloballyPositioned { left.floatValue = it.positionInParent().x }
                        .graphicsLayer { if (dragging.value == i) { translationX = offset.floatValue; scaleX = 1.08f; scaleY = 1.08f } }
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSel) StudioPalette.accent.copy(alpha = 0.25f) else StudioPalette.card)
                        .then(if (arranging.value || isSel) Modifier.border(1.dp, if (isSel) StudioPalette.accent else Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp)) else Modifier)
                        .clickable { selected.intValue = if (isSel) -1 else i }
                        .pointerInput(i, layers.size, StudioLayerStripDragHandler(
                            haptics, arranging, wasArranging, index, dragging, offset, left, fingerX, moved,
                            { gesture.value = null }, menuFor, step, layers.size,
                        ) { from, to ->
                            change(history, doc, gesture, dirty, "arrange") { moveLayer(it, from, to) }
                            // Selection follows the moved layer only when that layer was the
                            // selected one.
                            if (selected.intValue == from) selected.intValue = to
                        })
                        .padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val t = tile
                    Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                        if (t != null) Image(t.asImageBitmap(), null, Modifier.fillMaxSize())
                        else Text(studioIconGlyph(l["type"] ?: ""), color = StudioPalette.accent, fontSize = 20.sp)
                    }
                    Text(l["name"] ?: l["type"] ?: "Layer", color = StudioPalette.foreground, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The menu opens for the tile whose index the drag handler puts in menuFor.
                DropdownMenu(expanded = menuFor.value == i, onDismissRequest = { menuFor.value = null }) {
                    // The copy is placed right after the original, so selecting i + 1 selects the
                    // copy.
                    DropdownMenuItem(text = { Text("Duplicate") }, onClick = {
                        menuFor.value = null
                        change(history, doc, gesture, dirty) { d -> duplicateLayer(d, i) }
                        selected.intValue = i + 1
                    })
                    // The deleted layer may take grouped layers with it, so the selection is
                    // cleared instead of shifted.
                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                        menuFor.value = null
                        change(history, doc, gesture, dirty) { d -> deleteLayer(d, i) }
                        selected.intValue = -1
                    })
                }
            }
        }
        // Opens the layer tree sheet.
        item {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(StudioPalette.card).clickable(onClick = onTree),
                contentAlignment = Alignment.Center,
            ) { Text("☰", color = StudioPalette.accent, fontSize = 22.sp) }
        }
        // Opens the add-layer sheet.
        item {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(StudioPalette.card).clickable(onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Add, "Add layer", tint = StudioPalette.accent) }
        }
    }
}

/** A copy of layer [i] (with a fresh id) right above it. */
private fun duplicateLayer(d: StudioDoc, i: Int): StudioDoc {
    // An index with no layer leaves the doc as it is. The copy gets an id from the current time in
    // milliseconds and its name plus " copy"; for example, "Time" becomes "Time copy", and an
    // unnamed layer becomes "Layer copy".
    val l = d.layer(i) ?: return d
    val copy = l.with("id", "layer_${System.currentTimeMillis()}").with("name", (l["name"] ?: "Layer") + " copy")
    // Counts only Layer children, so the copy lands right after the i-th layer even when other
    // children come between layers.
    var n = -1
    return d.copy(root = d.root.copy(children = d.root.children.flatMap { c ->
        if (c.name == "Layer" && ++n == i) listOf(c, copy) else listOf(c)
    }))
}

/** The design without layer [i] and the layers grouped under it. */
private fun deleteLayer(d: StudioDoc, i: Int): StudioDoc {
    // The ids d.subtree gives for the layer's id. A layer without an id removes only itself.
    val l = d.layer(i) ?: return d
    val gone = l["id"]?.let { d.subtree(it) } ?: emptySet()
    // n goes up for every Layer child before the id test, so the count stays right on every child
    // that is kept.
    var n = -1
    return d.copy(root = d.root.copy(children = d.root.children.filterNot { c ->
        c.name == "Layer" && (++n == i || c["id"] in gone)
    }))
}

/** With no layer selected: the design's name and a way to add its first layers. */
@Composable
private fun DesignPanel(dir: File, doc: MutableState<StudioDoc>, history: SnapshotStateList<StudioDoc>, gesture: MutableState<String?>, dirty: MutableState<Boolean>, onAdd: () -> Unit) {
    // Shown when no layer is selected.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Design Name", color = StudioPalette.muted, fontSize = 13.sp)
        // Keystrokes share the "name" gesture key, so typing a name is one undo step until
        // something clears the gesture.
        TextField(
            doc.value.root["name"] ?: "",
            { v -> change(history, doc, gesture, dirty, "name") { it.copy(root = it.root.with("name", v)) } },
            Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = StudioPalette.foreground, unfocusedTextColor = StudioPalette.foreground,
                focusedContainerColor = StudioPalette.card, unfocusedContainerColor = StudioPalette.card,
            ),
        )
        // The text shows the layer count, or a hint when the design has no layers.
        val count = doc.value.layers.size
        Text(
            if (count == 0) "This design has no layers yet." else "$count layers. Tap one above to edit it.",
            Modifier.padding(top = 20.dp), color = StudioPalette.muted, fontSize = 14.sp,
        )
        Text(
            "Add a Layer",
            Modifier.padding(top = 16.dp).clip(CircleShape).background(StudioPalette.accent).clickable(onClick = onAdd)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        // Sounds come from the current doc and play from the folder's audio files.
        SoundsSection(dir, getSounds(doc.value))
    }
}

/** The design's sounds (its `audio/` files), each played on a tap; one plays at a time. */
@Composable
private fun SoundsSection(dir: File, sounds: List<XNode>) {
    // Shows nothing when the design has no sounds.
    if (sounds.isEmpty()) return
    // Holds the one player in a single remembered slot, so it survives recomposition and is handed
    // to the disposable when the section leaves.
    val players = remember { arrayOfNulls<MediaPlayer>(1) }
    DisposableEffect(Unit) { SoundsSectionDisposable(players) }
    Text("Sounds", Modifier.padding(top = 24.dp, bottom = 4.dp), color = StudioPalette.muted, fontSize = 13.sp)
    for (s in sounds) {
        // A sound without an id is skipped, because the id is what finds its file.
        val id = s["id"] ?: continue
        Text(
            "▶  " + (s["name"] ?: id),
            Modifier.fillMaxWidth().clickable {
                // The file in audio/ whose name without its extension equals the id. If there is
                // no such file, the tap does nothing.
                val file = File(dir, "audio").listFiles()?.firstOrNull { it.nameWithoutExtension == id } ?: return@clickable
                // The previous player is released first, so only one sound plays at a time.
                players[0]?.release()
                // If the sound fails to load or start, the slot is left empty instead of holding a
                // broken player.
                players[0] = runCatching { MediaPlayer().apply { setDataSource(file.path); prepare(); start() } }.getOrNull()
            }.padding(vertical = 10.dp),
            color = StudioPalette.foreground, fontSize = 15.sp,
        )
    }
}

/** The selected layer's rows; [onOpen] opens the sheet a row edits with. Steppers edit in place. */
@Composable
private fun Inspector(layer: XNode, apple: Boolean, onStep: (String, String?, String?) -> Unit, onOpen: (StudioRow) -> Unit) {
    // Skew rows come after the layer's own rows. The list is rebuilt only when the layer node or
    // the shape flag changes.
    val rows = remember(layer, apple) { StudioRow.rows(layer, apple) + StudioRow.skewRows(layer, apple) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Text(layer["name"] ?: layer["type"] ?: "Layer", Modifier.padding(start = 20.dp, top = 4.dp, bottom = 8.dp),
                color = StudioPalette.foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // Every row, including nested card rows, gets the same two callbacks.
        items(rows) { row -> InspectorRow(layer, row, onStep, onOpen) }
    }
}

/**
 * Draws one inspector row. Section rows are headers, card rows draw their own rows inside a
 * rounded card, steppers get a slider, and every other row is a tappable line that shows its
 * current value and opens its sheet.
 */
@Composable
private fun InspectorRow(layer: XNode, row: StudioRow, onStep: (String, String?, String?) -> Unit, onOpen: (StudioRow) -> Unit) {
    when (row) {
        is StudioRow.Section -> Text(row.label, Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp),
            color = StudioPalette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        is StudioRow.Card -> Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp)).background(StudioPalette.card)) {
            // Cards recurse, so a card can hold any row kind, including another card.
            row.rows.forEach { InspectorRow(layer, it, onStep, onOpen) }
        }
        is StudioRow.Stepper -> StepperRow(layer, row, onStep, onOpen)
        else -> {
            // Holds the attribute key of the row, used for rows that show their raw value.
            val key = StudioRow.getKey(row)
            // An alignment shows its label, or nothing for an unknown code. A choice shows the
            // label of its stored value or its default, or the raw value when the catalog lacks
            // it. Action and image rows show no value.
            val value = when (row) {
                is StudioRow.Alignment -> ALIGNMENTS.firstOrNull { it.first == layer["alignment"] }?.second ?: ""
                is StudioRow.Choice -> (layer[row.key] ?: row.def).let { v ->
                    StudioCatalog.choices(row.key, layer["type"] ?: "").firstOrNull { it.first == v }?.second ?: v
                }
                is StudioRow.Action, is StudioRow.Image -> ""
                else -> key?.let { layer[it] } ?: ""
            }
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(row) }.padding(horizontal = 20.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(row.label, Modifier.weight(1f), color = StudioPalette.foreground, fontSize = 15.sp)
                // A colour row shows a swatch of its stored hex value instead of text.
                if (row is StudioRow.Colour) {
                    Box(Modifier.size(24.dp).clip(CircleShape).background(hexColour(value)).border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape))
                } else {
                    // The value is shown without the "bm:" prefix, the same way the font list
                    // shows font names.
                    Text(value.removePrefix("bm:"), Modifier.padding(start = 12.dp).width(160.dp), color = StudioPalette.muted, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = androidx.compose.ui.text.style.TextAlign.End)
                }
            }
        }
    }
}

/** A number with a slider; a formula in its place opens the formula sheet instead. */
@Composable
private fun StepperRow(layer: XNode, row: StudioRow.Stepper, step: (String, String?, String?) -> Unit, onOpen: (StudioRow) -> Unit) {
    // The raw value may be a formula instead of a number. v is non-null only when the value parses
    // as a number.
    val raw = layer[row.key]
    val v = raw?.toFloatOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.label, Modifier.weight(1f), color = StudioPalette.foreground, fontSize = 15.sp)
            // A formula shows as written. A number, or the default when the value is unset, is
            // formatted by fmt. A tap opens the formula sheet for this key either way.
            Text(
                if (raw != null && v == null) raw else fmt(v ?: row.def),
                Modifier.clip(RoundedCornerShape(6.dp)).clickable { onOpen(StudioRow.Formula(row.label, row.key)) }.padding(6.dp),
                color = StudioPalette.muted, fontSize = 14.sp, maxLines = 1,
            )
        }
        // A value holding a formula gets no slider, so dragging cannot overwrite it. The slider
        // shows the value clamped to its range, but the stored value changes only when the slider
        // moves.
        if (raw == null || v != null) Slider(
            (v ?: row.def).coerceIn(row.min, row.max),
            { step(row.key, fmt(it), "step:${row.key}") },
            valueRange = row.min..row.max,
            onValueChangeFinished = { step(row.key, null, null) },
            colors = SliderDefaults.colors(
                thumbColor = Color.White, activeTrackColor = StudioPalette.accent, inactiveTrackColor = Color.White.copy(alpha = 0.15f),
            ),
        )
    }
}

/**
 * Whole numbers have no decimals, and others get one decimal with a dot in every locale. For
 * example, 12.0 gives "12" and 12.34 gives "12.3".
 */
private fun fmt(f: Float): String = if (f == Math.round(f).toFloat()) Math.round(f).toString() else "%.1f".format(Locale.ROOT, f)

/** The add-layer sheet: the catalog's add options this face shape takes, by section. */
@Composable
private fun StudioAddSheet(shape: String, onDismiss: () -> Unit, onPick: (StudioAddOption) -> Unit) {
    // Options the face shape does not allow are dropped, and so are sections left empty. The
    // result is remembered per shape.
    val sections = remember(shape) {
        StudioCatalog.sections.map { (t, o) -> t to o.filter { it.allowedOn(shape) } }.filter { it.second.isNotEmpty() }
    }
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle("Add Layer", "Close", onDismiss)
        LazyVerticalGrid(
            GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for ((title, options) in sections) {
                // Each section title spans the full three-column row above its options.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(title, Modifier.padding(top = 8.dp), color = StudioPalette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Builds the cell function for this section's options. Each grid item calls it
                // with its index.
                val cell = StudioAddLayerSheetItem(options, onPick)
                items(options.size) { i -> cell(this, i) }
            }
        }
    }
}

/** The frames of a tap image: each can be removed, and more added. */
@Composable
private fun FramesSheet(dir: File, layer: XNode, onAdd: () -> Unit, onRemove: (Int) -> Unit, onDismiss: () -> Unit) {
    // Split the same way as the removal callback, so a Remove index matches the list the screen
    // rebuilds.
    val frames = (layer["paths"] ?: "").split('`').filter { it.isNotEmpty() }
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle("Frames", "Add Frame", onAdd)
        LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            itemsIndexed(frames) { i, f ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Frame images are loaded from the folder's images/ subfolder.
                    AsyncImage(File(dir, "images/$f"), f, Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black), contentScale = ContentScale.Fit)
                    Text("Remove", Modifier.clickable { onRemove(i) }.padding(8.dp), color = StudioPalette.accent, fontSize = 13.sp)
                }
            }
        }
        if (frames.isEmpty()) Text("No frames yet.", Modifier.padding(20.dp), color = StudioPalette.muted)
        // Fills the rest of the sheet, so a short frame list keeps the sheet at its full height.
        Spacer(Modifier.weight(1f))
    }
}
