/*
 * Compose half sheets for the studio editor. Each sheet wraps StudioHalfSheet with an
 * EditorSheetTitle and fills the rest with a lazy list or grid whose rows come from item-content
 * builders, called with the item scope and an index. Each sheet keeps its own state in remember
 * holders and reports results only through its callbacks, closing itself through onDismiss. The
 * formula sheet uses a flag to swap its body for the expression library. The colour picker keeps
 * hex text and hue, saturation and value in step by routing every change through setHex. The
 * expression library reloads its list whenever its tab or reload counter changes, and hands its
 * form and delete dialog state to publishStudioExpression and deleteStudioExpression.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// The editor's own sheets, built on the studio half sheet and the sheets' item contents.

/** Title row of an editor sheet with its Done action. */
@Composable
internal fun EditorSheetTitle(title: String, action: String = "Done", onAction: () -> Unit) {
    // The title takes all the free width through weight(1f), which pushes the action to the right
    // edge; the end padding is only 8dp because the action carries its own 12dp padding.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = StudioPalette.foreground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // The clip comes before clickable so the ripple follows the rounded shape, and the padding
        // comes after it so the whole padded area takes the tap.
        Text(
            action,
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onAction).padding(12.dp),
            color = StudioPalette.accent, fontSize = 16.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/** A single-select list: [items] are (value, label) pairs, the [current] value carries a check. */
@Composable
internal fun StudioChoiceSheet(title: String, items: List<Pair<String, String>>, current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val haptics = rememberHaptics()
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle(title, onAction = onDismiss)
        // The row builder is rebuilt whenever any key changes, including the identity of the
        // lambdas, so a caller that passes new lambdas on every recomposition rebuilds it every
        // time.
        val row = remember(items, current, haptics, onPick, onDismiss) { StudioChoiceSheetItem(items, current, haptics, onPick, onDismiss) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Rows are addressed by index into items; the builder receives the lazy item scope as
            // this together with that index.
            items(items.size) { i -> row(this, i) }
        }
    }
}

/** The font list: the design's own fonts, the library's bitmap fonts and the catalog fonts by category. */
@Composable
internal fun StudioFontSheet(dir: File, current: String, onPick: (String?) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts at the current font and is shared by all three row builders and fontRow, so every
    // section reads the same selection.
    val chosen = remember { mutableStateOf<String?>(current) }
    // The three sources are concatenated and may repeat a name, which is why the list is
    // deduplicated before it is shown; the result is recomputed only when dir changes.
    val own = remember(dir) { StudioCatalog.designFonts(dir) + StudioCatalog.bitmapFonts(dir) + StudioCatalog.fontLibrary(context, dir) }
    // Remembered without keys, so it is read once per time the sheet enters composition.
    val bitmaps = remember { StudioCatalog.libraryBitmapFonts }
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle("Fonts", onAction = onDismiss)
        // The builder gets own.distinct() and the item count at 113 is also own.distinct().size;
        // both come from the same remembered list, so the indexes line up.
        val nested = remember(own, chosen) { FontSheetNestedContent(own.distinct(), context, dir, onPick, chosen) }
        val bitmapRows = remember(bitmaps, chosen) { FontSheetItemsContent(bitmaps, context, dir, onPick, chosen) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The "In This Design" section and its header appear only when the design offers at
            // least one font.
            if (own.isNotEmpty()) {
                item { FontSheetHeader("In This Design") }
                items(own.distinct().size) { i -> nested.invoke(this, i) }
            }
            // Each catalog category becomes a header with its first letter capitalised, so a
            // category "sans" is shown as "Sans", followed by one fontRow per name.
            for ((category, names) in StudioCatalog.fonts) {
                item { FontSheetHeader(category.replaceFirstChar { it.uppercase() }) }
                items(names) { name -> fontRow(context, dir, onPick, chosen, name, 34) }
            }
            if (bitmaps.isNotEmpty()) {
                item { FontSheetHeader("Bitmap Fonts") }
                // Bitmap-font rows are indexed into the remembered library list, the same list
                // their builder was made with.
                items(bitmaps.size) { i -> bitmapRows.invoke(this, i) }
            }
        }
    }
}

@Composable
private fun FontSheetHeader(text: String) {
    // Shared section header, also used for the tag groups of the formula sheet.
    Text(text, Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp), color = StudioPalette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** Formula editor: the text with its live value, and the tags to add, grouped as the catalog groups them. */
@Composable
internal fun StudioFormulaSheet(label: String, current: String, shape: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Holds the edited text, starting from current; it reaches the caller only through the Done
    // action.
    val value = remember { mutableStateOf(current) }
    // The time in epoch milliseconds that both the live value and the tag rows are evaluated
    // against.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val warning = remember { mutableStateOf("") }
    // Read once per sheet, so changing the system clock format while the sheet is open has no
    // effect until it reopens.
    val h24 = remember { android.text.format.DateFormat.is24HourFormat(context) }
    // The tags the given shape does not support, which both the group order and the rows use.
    val unsupported = remember(shape) { StudioTagSupport.unsupported(shape) }
    val groups = remember(unsupported) { StudioTagSupport.sorted(StudioCatalog.tagGroups, unsupported) }
    // The preview follows the clock.
    LaunchedEffect(Unit) { while (true) { delay(1000); now.longValue = System.currentTimeMillis() } }
    // While true, the whole sheet body shows the expression library instead of the editor.
    var library by remember { mutableStateOf(false) }
    StudioHalfSheet(onDismiss) {
        if (library) {
            // The expression library: an expression's insert adds it to the formula.
            EditorSheetTitle("Expressions", "Back") { library = false }
            // The chosen expression is appended to the end of the formula, not at the cursor: "A"
            // plus "B" gives "AB". The editor then comes back.
            StudioExpressionLibrary { e -> value.value = value.value + e.expression; library = false }
            // Stops here so none of the editor below is drawn behind the library.
            return@StudioHalfSheet
        }
        // Done commits the text and then closes; closing the sheet any other way drops the edits.
        EditorSheetTitle(label) { onDone(value.value); onDismiss() }
        TextField(
            value.value, { value.value = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = StudioPalette.foreground, unfocusedTextColor = StudioPalette.foreground,
                focusedContainerColor = StudioPalette.background, unfocusedContainerColor = StudioPalette.background,
            ),
        )
        // Recomputed on every text change and on every clock tick through now, at most two lines.
        Text(
            studioFormulaSheetEval(h24, now, value.value),
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = StudioPalette.muted, fontSize = 14.sp, maxLines = 2,
        )
        Text(
            "Expression Library",
            Modifier.padding(start = 12.dp).clip(RoundedCornerShape(8.dp)).clickable { library = true }.padding(8.dp),
            color = StudioPalette.accent, fontSize = 14.sp,
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            for (g in groups) {
                item { FontSheetHeader(g.name) }
                // The catalog writes tags with their braces; the rows add them back.
                val tags = g.tags.map { it.first.removePrefix("{").removeSuffix("}") to it.second }
                // A new builder per group on every composition; all groups write into the same
                // value and warning holders.
                val row = FormulaSheetItemContent(tags, unsupported, StudioTagSupport.formatLabel(shape), value, h24, now, warning)
                items(tags.size) { i -> row(this, i) }
            }
        }
    }
}

/** A grid of catalog picks ([icons] draws them as tinted glyphs). */
@Composable
internal fun StudioPickSheet(title: String, picks: List<StudioPick>, icons: Boolean, onPick: (StudioPick) -> Unit, onDismiss: () -> Unit) {
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle(title, onAction = onDismiss)
        // Icon picks use four columns, other picks three.
        LazyVerticalGrid(
            GridCells.Fixed(if (icons) 4 else 3), Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // In icon mode StudioIconSheetItem is called inside the grid scope and adds the grid
            // items itself.
            if (icons) StudioIconSheetItem(picks, onPick, onDismiss)
            else {
                val cell = StudioPickItemContent(picks, onPick, onDismiss, false)
                items(picks.size) { i -> cell(this, i) }
            }
        }
    }
}

/** Segment presets of one [kind], and a way to use an image of one's own. */
@Composable
internal fun StudioSegmentSheet(kind: String, onPick: (StudioSegmentPreset) -> Unit, onUpload: () -> Unit, onDismiss: () -> Unit) {
    // Only presets whose kind matches are kept, recomputed when kind changes.
    val presets = remember(kind) { StudioCatalog.segmentPresets.filter { it.kind == kind } }
    StudioHalfSheet(onDismiss) {
        // The title capitalises the kind, so "bar" gives "Bar Segments"; the action calls onUpload
        // and then closes the sheet.
        EditorSheetTitle("${kind.replaceFirstChar { it.uppercase() }} Segments", "Upload") { onUpload(); onDismiss() }
        LazyVerticalGrid(
            GridCells.Fixed(if (kind == "bar") 1 else 3), Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val cell = StudioSegmentItemContent(presets, onPick, onDismiss, kind)
            items(presets.size) { i -> cell(this, i) }
        }
    }
}

/** The user's drafts to link to. */
@Composable
internal fun StudioFacePickSheet(onPick: (StudioDraft) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null means still loading, which is kept apart from an empty list of drafts.
    var drafts by remember { mutableStateOf<List<StudioDraft>?>(null) }
    LaunchedEffect(Unit) {
        // Remote drafts are fetched only when signed in, and any failure gives an empty list, so a
        // failed fetch looks the same as having no drafts.
        val remote = if (ShellApi.isSignedIn()) runCatching { StudioApi.drafts() }.getOrDefault(emptyList()) else emptyList()
        // Remote drafts come first, then local ones; a failure reading local drafts also falls
        // back to empty.
        drafts = remote + runCatching { StudioApi.localDrafts(context) }.getOrDefault(emptyList())
    }
    StudioHalfSheet(onDismiss) {
        EditorSheetTitle("Your Faces", onAction = onDismiss)
        val list = drafts
        // A 200dp spinner stands in for the grid until the draft list has been assigned.
        if (list == null) {
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { ShellSpinner(color = StudioPalette.accent) }
            return@StudioHalfSheet
        }
        LazyVerticalGrid(
            GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val cell = StudioFacePickItem(list, onPick, onDismiss)
            items(list.size) { i -> cell(this, i) }
        }
    }
}

/**
 * The colour picker: hue, saturation and value sliders with the hex they make, the recent colours,
 * and picking a colour from a photo ([onPhoto] hands back the picked image's bitmap).
 */
@Composable
internal fun StudioColourPickerSheet(
    title: String, current: String, onPreview: (String) -> Unit, onPick: (String) -> Unit, onDismiss: () -> Unit,
    onEyedropper: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    // The hex text starts at current; the three sliders start at hue 0, saturation 0 and value 1,
    // which is white, until the effect at 262 syncs them.
    val hex = remember { mutableStateOf(current) }
    val hue = remember { mutableFloatStateOf(0f) }
    val sat = remember { mutableFloatStateOf(0f) }
    val value = remember { mutableFloatStateOf(1f) }
    val sampling = remember { mutableStateOf<Bitmap?>(null) }
    val recents = remember { StudioRecentColours.get(context) }
    // Passes a no-op preview so that opening the sheet syncs the sliders without sending a
    // preview.
    LaunchedEffect(Unit) { setHex({}, hex, hue, sat, value, current) }
    // HSVToColor returns an opaque ARGB int; masking with 0xFFFFFF drops the alpha and %06x pads
    // to six lowercase digits, so hue 0, saturation 1, value 1 gives 0xFFFF0000, which becomes
    // "ff0000".
    fun fromHsv() {
        val c = android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, sat.floatValue, value.floatValue))
        setHex(onPreview, hex, hue, sat, value, "%06x".format(c and 0xFFFFFF))
    }
    // A cancelled pick gives a null uri and changes nothing; a missing stream or an undecodable
    // file leaves sampling null.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sampling.value = runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    StudioHalfSheet(onDismiss) {
        // Done stores the colour in the recents before reporting it, then closes.
        EditorSheetTitle(title) {
            StudioRecentColours.add(context, hex.value)
            onPick(hex.value); onDismiss()
        }
        // While a photo is loaded it replaces the swatch, fields and sliders; the tap handler
        // receives the sampling holder along with the colour state.
        val img = sampling.value
        if (img != null) {
            // Tap the photo to take its colour there.
            Image(
                img.asImageBitmap(), null,
                Modifier.fillMaxWidth().weight(1f).padding(16.dp)
                    .pointerInput(img, PickerTapHandler(img, haptics, onPreview, hex, hue, sat, value, sampling)),
                contentScale = ContentScale.FillBounds,
            )
            return@StudioHalfSheet
        }
        Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The swatch uses hexColour, so text that isn't six hex digits shows white.
            Box(Modifier.size(40.dp).clip(CircleShape).background(hexColour(hex.value)).border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape))
            TextField(
                hex.value, { t -> hex.value = t.take(7); setHex(onPreview, hex, hue, sat, value, t) },
                Modifier.padding(start = 12.dp).weight(1f), singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = StudioPalette.foreground, unfocusedTextColor = StudioPalette.foreground,
                    focusedContainerColor = StudioPalette.background, unfocusedContainerColor = StudioPalette.background,
                ),
            )
            Text(
                "Photo",
                Modifier.padding(start = 8.dp).clip(RoundedCornerShape(8.dp)).clickable { photo.launch("image/*") }.padding(10.dp),
                color = StudioPalette.accent, fontSize = 15.sp,
            )
            // The Face option appears only when the caller supplies an eyedropper, and it closes
            // the sheet.
            if (onEyedropper != null) Text(
                "Face",
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { onEyedropper(); onDismiss() }.padding(10.dp),
                color = StudioPalette.accent, fontSize = 15.sp,
            )
        }
        val sliderColours = SliderDefaults.colors(
            thumbColor = Color.White, activeTrackColor = StudioPalette.accent, inactiveTrackColor = Color.White.copy(alpha = 0.15f),
        )
        Text("Hue", Modifier.padding(start = 20.dp), color = StudioPalette.muted, fontSize = 13.sp)
        // Hue runs from 0 to 360; the saturation and brightness sliders keep the default 0 to 1
        // range.
        Slider(hue.floatValue, { hue.floatValue = it; fromHsv() }, Modifier.padding(horizontal = 16.dp), valueRange = 0f..360f, colors = sliderColours)
        Text("Saturation", Modifier.padding(start = 20.dp), color = StudioPalette.muted, fontSize = 13.sp)
        Slider(sat.floatValue, { sat.floatValue = it; fromHsv() }, Modifier.padding(horizontal = 16.dp), colors = sliderColours)
        Text("Brightness", Modifier.padding(start = 20.dp), color = StudioPalette.muted, fontSize = 13.sp)
        Slider(value.floatValue, { value.floatValue = it; fromHsv() }, Modifier.padding(horizontal = 16.dp), colors = sliderColours)
        // The recent colours row appears only when there is at least one entry; tapping a colour
        // sets it as the current hex.
        if (recents.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(recents) { c ->
                    Box(Modifier.size(32.dp).clip(CircleShape).background(hexColour(c)).clickable { haptics.tick(); setHex(onPreview, hex, hue, sat, value, c) })
                }
            }
        }
    }
}

/** The colour of a 6-digit [hex] ("ffffff" when it isn't one). */
internal fun hexColour(hex: String): Color =
    Color(0xFF000000 or (hex.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16) ?: 0xFFFFFF))

/**
 * The shared expression library: everyone's public expressions (browse) and one's own (mine), each
 * starred, inserted, and (mine) edited or deleted; a form saves a new one.
 */
@Composable
internal fun ColumnScope.StudioExpressionLibrary(onInsert: (StudioExpression) -> Unit) {
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("browse") }
    // The list currently shown, replaced by each load.
    val rows = remember { mutableStateOf<List<StudioExpression>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter reruns the load effect without changing the tab.
    val reload = remember { mutableIntStateOf(0) }
    val starNeedsLogin = remember { mutableStateOf(false) }
    val lastInserted = remember { mutableStateOf<String?>(null) }
    // Cleared 1.5 seconds after being set by the effect at 378.
    val savedFlash = remember { mutableStateOf<Triple<String, Boolean, String>?>(null) }
    // Null while the form creates a new expression.
    val editId = remember { mutableStateOf<String?>(null) }
    val fName = remember { mutableStateOf("") }
    val fExpr = remember { mutableStateOf("") }
    val fDesc = remember { mutableStateOf("") }
    val fVisibility = remember { mutableStateOf("public") }
    val fCategory = remember { mutableStateOf("other") }
    val fAttribute = remember { mutableStateOf<String?>(null) }
    val fShortcut = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }
    val formNeedsLogin = remember { mutableStateOf(false) }
    val showForm = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // While set, the delete confirmation dialog is shown for this expression.
    val pendingDelete = remember { mutableStateOf<StudioExpression?>(null) }

    // Keyed on the tab and the reload counter, so switching tabs or bumping reload refetches, and
    // a running load is cancelled when a key changes.
    LaunchedEffect(tab, reload.intValue) {
        loading = true
        error = null
        try {
            rows.value = StudioExpressionsApi.list(tab == "mine")
        } catch (e: CancellationException) {
            throw e
        } catch (e: StudioSignInNeeded) {
            rows.value = emptyList()
            error = "Sign in to see your expressions"
        } catch (e: Exception) {
            error = e.message ?: "Couldn't load expressions"
        }
        // Reached after success or a handled failure, never after a cancellation.
        loading = false
    }
    // Runs again for each new value, so a second flash within 1.5 seconds restarts the timer.
    LaunchedEffect(savedFlash.value) { if (savedFlash.value != null) { delay(1500); savedFlash.value = null } }

    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((id, label) in listOf("browse" to "Browse", "mine" to "Mine")) {
            // A tab chip is highlighted only while the form is hidden; tapping one hides the form
            // and selects that tab.
            ExpressionChip(label, tab == id && !showForm.value) { showForm.value = false; tab = id }
        }
        Spacer(Modifier.weight(1f))
        // New clears every form field and sets editId to null, so the form creates rather than
        // edits.
        ExpressionChip("New", showForm.value) {
            editId.value = null; fName.value = ""; fExpr.value = ""; fDesc.value = ""; fVisibility.value = "public"
            fCategory.value = "other"; fAttribute.value = null; fShortcut.value = ""; formError.value = null
            showForm.value = true
        }
    }
    if (starNeedsLogin.value) Text("Sign in to star expressions", Modifier.padding(horizontal = 20.dp), color = TagWarnAmber, fontSize = 13.sp)

    // While showing, the form takes the place of the list and the return at 423 skips the rest.
    if (showForm.value) {
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ExpressionField("Name", fName)
            ExpressionField("Expression", fExpr)
            ExpressionField("Description", fDesc)
            ExpressionField("Shortcut", fShortcut)
            ExpressionChoices("Visibility", listOf("public" to "Public", "private" to "Private"), fVisibility.value) { fVisibility.value = it }
            ExpressionChoices("Category", StudioExpressionKinds.categories, fCategory.value) { fCategory.value = it }
            ExpressionChoices("Fills", StudioExpressionKinds.attributes, fAttribute.value ?: "") { fAttribute.value = it }
            formError.value?.let { Text(it, color = Color.Red, fontSize = 13.sp) }
            if (formNeedsLogin.value) Text("Sign in to save expressions", color = TagWarnAmber, fontSize = 13.sp)
            Text(
                if (saving.value) "Saving…" else "Save",
                Modifier.padding(vertical = 12.dp).clip(CircleShape).background(StudioPalette.accent)
                    .clickable(enabled = !saving.value && fName.value.isNotBlank() && fExpr.value.isNotBlank()) {
                        saving.value = true
                        formError.value = null
                        // Only when creating on the Mine tab, this finds one of the user's
                        // expressions with the same trimmed name and passes it to the publish
                        // call.
                        val nameMatch = if (editId.value == null && tab == "mine") rows.value.firstOrNull { it.name == fName.value.trim() } else null
                        scope.launch {
                            publishStudioExpression(
                                nameMatch, editId, fName, fExpr, fDesc, fVisibility, fCategory,
                                mutableStateOf(fAttribute.value ?: ""), fShortcut, haptics, { tab = "mine" }, {},
                                savedFlash, showForm, reload, formNeedsLogin, formError, saving,
                            )
                        }
                    }
                    .padding(horizontal = 24.dp, vertical = 10.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        return
    }
    // Copied to a local so the null check below can smart-cast it.
    val err = error
    // Loading wins over an error, and an error wins over the list.
    when {
        loading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { ShellSpinner(color = StudioPalette.accent) }
        err != null -> Text(err, Modifier.padding(20.dp).weight(1f), color = StudioPalette.muted, fontSize = 14.sp)
        else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            val row = StudioExpressionItemContent(
                rows.value, haptics, onInsert, lastInserted, savedFlash, scope, tab, rows, starNeedsLogin, editId,
                fName, fExpr, fDesc, fVisibility, fCategory, fAttribute, fShortcut, formError, showForm, pendingDelete,
            )
            items(rows.value.size) { i -> row(this, i) }
        }
    }
    // The row builder receives pendingDelete; dismissing or Cancel clears it and closes the
    // dialog.
    pendingDelete.value?.let { e ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete \"${e.name}\"?") },
            confirmButton = {
                TextButton({
                    // The deleting flag ignores further taps while a delete is running.
                    if (!deleting.value) {
                        deleting.value = true
                        scope.launch { deleteStudioExpression(e, {}, rows, reload, deleting, pendingDelete) }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton({ pendingDelete.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ExpressionChip(label: String, on: Boolean, onClick: () -> Unit) {
    // A selected chip is white with black text; an unselected one is faint white with the
    // foreground text colour.
    Text(
        label,
        Modifier.clip(CircleShape).background(if (on) Color.White else Color.White.copy(alpha = 0.1f)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (on) Color.Black else StudioPalette.foreground, fontSize = 14.sp,
    )
}

@Composable
private fun ExpressionField(label: String, state: MutableState<String>) {
    // Each field writes straight into its holder, so the holder always matches the text on screen.
    TextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        colors = TextFieldDefaults.colors(
            focusedTextColor = StudioPalette.foreground, unfocusedTextColor = StudioPalette.foreground,
            focusedContainerColor = StudioPalette.background, unfocusedContainerColor = StudioPalette.background,
        ),
    )
}

@Composable
private fun ExpressionChoices(label: String, options: List<Pair<String, String>>, current: String, onPick: (String) -> Unit) {
    Text(label, Modifier.padding(top = 10.dp, bottom = 4.dp), color = StudioPalette.muted, fontSize = 13.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An option is selected when its id equals current; a null attribute is passed in as an
        // empty string, so no chip matches it unless an option's id is empty.
        items(options) { (id, text) -> ExpressionChip(text, id == current) { onPick(id) } }
    }
}
