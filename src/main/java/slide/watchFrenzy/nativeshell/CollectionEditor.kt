package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import slide.watchFrenzy.DevFeatures

// Collection editor colours: field fill, purple accent and the lighter purple used for text and
// the selected border.
internal val CeField = Color(0xFF1C1C1E)
internal val CePurple = Color(0xFF7C3AED)
internal val CePurpleText = Color(0xFFA78BFA)

/** Adds [id] to the selection, or takes it out when it is already there, and reports the new list. */
internal fun toggleWatch(selected: List<String>, id: String, onChange: (List<String>) -> Unit) =
    onChange(if (id in selected) selected - id else selected + id)

/**
 * Create ([collectionId] null) or edit one of the signed-in user's collections, drawn over the
 * screen: cover, name, description and the faces in it (picked from the user's own faces or a
 * search). [onSaved] gets the collection's slug after the save (and the cover upload) succeeded.
 */
@Composable
fun CollectionEditor(collectionId: String?, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<List<String>>(emptyList()) }
    val cover = remember { mutableStateOf<Bitmap?>(null) }
    // Remote cover of an existing collection; a picked bitmap clears it.
    val coverUrl = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(collectionId != null) }
    val saving = remember { mutableStateOf(false) }
    // Id the next save writes to; set once a new collection has been created.
    val savedId = remember { mutableStateOf(collectionId) }
    val query = remember { mutableStateOf("") }
    val mine = remember { mutableStateOf<List<Face>>(emptyList()) }
    val results = remember { mutableStateOf<List<Face>?>(null) }

    BackHandler { if (!saving.value) onDismiss() }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickCover(context, uri, cover, coverUrl, error) }
    }

    LaunchedEffect(collectionId) {
        if (collectionId != null) {
            val pack = CollectionApi.pack(collectionId)
            if (pack == null) error.value = "Couldn't load this collection"
            else {
                name.value = pack.name
                description.value = pack.description
                selected.value = pack.items
                coverUrl.value = "${DevFeatures.serverURL}/packs/${pack.id}_w1080.webp"
                // Faces already in the collection come first so they can be taken out.
                mine.value = runCatching { ShellApi.facesById(pack.items) }.getOrDefault(emptyList())
            }
            loading.value = false
        }
        val own = CollectionApi.myFaces()
        mine.value = mine.value + own.filter { f -> mine.value.none { it.id == f.id } }
    }
    // Search runs once typing pauses; a blank query shows the user's own faces again.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        if (q.isEmpty()) { results.value = null; return@LaunchedEffect }
        delay(350)
        results.value = CollectionApi.search(q)
    }

    val faces = results.value ?: mine.value
    val picker = CollectionEditorWatchPickerItem(faces, selected.value) { selected.value = it }

    // Drawn (and touched) above whatever the calling screen places after it, such as its top bar.
    Box(Modifier.zIndex(1f).fillMaxSize().background(Color.Black).clickable(enabled = false) {}) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 72.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "fields", span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp))
                            .background(CeField).clickable { pick.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The hint stays beneath the cover, so a remote cover that fails to load still shows it.
                        Text("+  Add cover", color = CePurpleText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        val bmp = cover.value
                        if (bmp != null) Image(bmp.asImageBitmap(), "Cover", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else if (coverUrl.value != null) AsyncImage(coverUrl.value, "Cover", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    CeTextField(name, "Collection name", singleLine = true)
                    CeTextField(description, "Description (optional)", singleLine = false)
                    CeTextField(query, "Search faces to add", singleLine = true)
                    Text(
                        "${selected.value.size} selected",
                        color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                    )
                    if (results.value?.isEmpty() == true || (results.value == null && faces.isEmpty() && !loading.value)) {
                        Text("No faces to add", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
                    }
                }
            }
            items(faces.size, key = { faces[it].id }) { picker(this, it) }
        }

        // Header: close, title and save.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).background(Color.Black).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "\u2715", color = Color.White, fontSize = 20.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable(enabled = !saving.value) { onDismiss() }.padding(8.dp),
            )
            Column(Modifier.weight(1f)) {
                Text(
                    if (collectionId == null) "New Collection" else "Edit Collection",
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                error.value?.let { Text(it, color = Color(0xFFF87171), fontSize = 12.sp, maxLines = 2) }
            }
            val canSave = name.value.isNotBlank() && !saving.value && !loading.value
            Text(
                if (saving.value) "Saving…" else "Save",
                color = if (canSave) Color.White else Color.White.copy(alpha = 0.4f),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (canSave) CePurple else CeField)
                    .clickable(enabled = canSave) {
                        saving.value = true
                        error.value = null
                        scope.launch { saveCollection(savedId, name, description, selected, cover, error, saving, onSaved) }
                    }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            )
        }
    }
}

// Saves the fields, then uploads a newly picked cover; any failure is shown and the editor stays open.
private suspend fun saveCollection(
    collectionId: MutableState<String?>,
    name: MutableState<String>,
    description: MutableState<String>,
    selected: MutableState<List<String>>,
    cover: MutableState<Bitmap?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    onSaved: (String) -> Unit,
) {
    val result = CollectionApi.save(collectionId.value, name.value.trim(), description.value.trim(), null, selected.value, studio = false)
    val (packId, slug) = result.getOrElse {
        error.value = it.message ?: "Failed to save collection"
        saving.value = false
        return
    }
    collectionId.value = packId
    val bmp = cover.value
    val coverError = if (bmp != null) CollectionApi.uploadCover(packId, coverJpegBytes(bmp)) else null
    saving.value = false
    if (coverError != null) error.value = "Cover upload failed: $coverError" else onSaved(slug)
}

@Composable
private fun CeTextField(state: MutableState<String>, placeholder: String, singleLine: Boolean) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CeField)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        if (state.value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.4f), fontSize = 15.sp)
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(CePurpleText),
        )
    }
}
