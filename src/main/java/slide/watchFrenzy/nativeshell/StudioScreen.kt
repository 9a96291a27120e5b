package slide.watchFrenzy.nativeshell

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val Red = Color(0xFFF87171)

/**
 * The Studio tab: a New Design button, the user's designs (on the server when signed in, and those
 * kept on this device) with a menu each, and remixable watches to start from. Offers an unsaved
 * design found by the editor's recovery once.
 */
@Composable
fun StudioScreen(nav: ShellNav) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val activity = context as? NativeShellActivity
    val scope = rememberCoroutineScope()
    val saved = StudioEvents.saved
    var drafts by remember { mutableStateOf<List<StudioDraft>?>(null) }
    var faces by remember { mutableStateOf(emptyList<Face>()) }
    val failed = remember { mutableStateOf<String?>(null) }
    val detailsFor = remember { mutableStateOf<StudioDraft?>(null) }
    val deleting = remember { mutableStateOf<StudioDraft?>(null) }
    var unsaved by remember { mutableStateOf(runCatching { StudioRecovery.unsavedDesign(appContext) }.getOrNull()) }

    // Reloaded whenever a draft is saved, duplicated or deleted.
    LaunchedEffect(saved) {
        val local = withContext(Dispatchers.IO) { runCatching { loadLocalDrafts(appContext) }.getOrDefault(emptyList()) }
        val remote = if (ShellApi.isSignedIn()) {
            try {
                StudioApi.drafts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed.value = "Couldn't load your designs"
                emptyList()
            }
        } else emptyList()
        drafts = remote + local
        if (activity != null) launch { prefetchDrafts(activity, remote) }
    }
    LaunchedEffect(Unit) {
        faces = try {
            ShellApi.faceList("api/watches?device=wear&shape=R&limit=60&remixable=1&sort=trending")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    LaunchedEffect(failed.value) {
        failed.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); failed.value = null }
    }

    Box(Modifier.fillMaxSize().background(StudioPalette.background)) {
        // Two soft glows behind the content.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Box(Modifier.offset(x = (-128).dp, y = maxHeight * 0.25f).size(384.dp)
                .background(Brush.radialGradient(listOf(Color(0x339333EA), Color.Transparent))))
            Box(Modifier.align(Alignment.BottomEnd).offset(x = 128.dp, y = -maxHeight * 0.25f).size(384.dp)
                .background(Brush.radialGradient(listOf(Color(0x332563EB), Color.Transparent))))
        }
        val list = drafts
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = shellHeaderInset + 12.dp, bottom = shellTabBarInset),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "intro", span = { GridItemSpan(maxLineSpan) }) {
                StudioIntro(onNew = { nav.push(ShellScreen.StudioNew) })
            }
            item(key = "mine", span = { GridItemSpan(maxLineSpan) }) { StudioSection("My designs") }
            if (!ShellApi.isSignedIn()) item(key = "signin", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Sign in to see the designs saved to your account",
                    Modifier.clickable { nav.push(ShellScreen.SignIn()) },
                    color = StudioPalette.action, fontSize = 14.sp,
                )
            }
            when {
                list == null -> item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { ShellSpinner(color = ShellAccent) }
                }
                list.isEmpty() -> item(key = "none", span = { GridItemSpan(maxLineSpan) }) {
                    Text("No designs yet. Start one with New Design.", color = StudioPalette.muted, fontSize = 14.sp)
                }
                else -> items(list.size, StudioScreenItemKey({ it.id }, list), contentType = StudioScreenContentTypeA({ "draft" }, list)) { i ->
                    DraftCell(list[i], nav, scope, appContext, failed, detailsFor, deleting)
                }
            }
            if (faces.isNotEmpty()) {
                item(key = "remix", span = { GridItemSpan(maxLineSpan) }) { StudioSection("Remix a watch") }
                val cell = StudioScreenItemContent(faces, nav)
                items(faces.size, StudioScreenItemKey({ "face-${it.id}" }, faces), contentType = StudioScreenContentTypeB({ "face" }, faces)) { i ->
                    cell(this, i)
                }
            }
        }
        ShellHeader(Modifier.align(Alignment.TopCenter), nav = nav, onSearch = { nav.push(ShellScreen.Search()) })
    }

    deleting.value?.let { dr ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete Watch Face?") },
            text = {
                Text(if (dr.publishedId != null) "\"${dr.name}\" will be removed from your designs and from the gallery."
                    else "\"${dr.name}\" will be removed from your designs.")
            },
            confirmButton = {
                TextButton(onClick = { deleting.value = null; scope.launch { deleteDraft(dr, appContext, failed) } }) {
                    Text("Delete", color = Red)
                }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
    unsaved?.let { (name, _) ->
        AlertDialog(
            onDismissRequest = { unsaved = null },
            title = { Text("Restore your unsaved design?") },
            text = { Text("\"$name\" was being edited and wasn't saved.") },
            confirmButton = {
                TextButton(onClick = {
                    unsaved = null
                    scope.launch {
                        withContext(Dispatchers.IO) { StudioRecovery.openUnsaved(appContext) }?.let { nav.push(ShellScreen.StudioEditor(it)) }
                    }
                }) { Text("Restore") }
            },
            dismissButton = {
                TextButton(onClick = { unsaved = null; StudioRecovery.clear(appContext) }) { Text("Discard", color = Red) }
            },
        )
    }
    detailsFor.value?.let { dr ->
        StudioPublishSheet(
            initialName = dr.name,
            publishedId = dr.publishedId,
            onDismiss = { detailsFor.value = null },
            editOnly = true,
        ) { _, name, listing, _ ->
            saveDetails(dr, name, listing)
            detailsFor.value = null
            StudioEvents.saved++
        }
    }
}

/** Stores the listing of a published draft's face. */
private suspend fun saveDetails(dr: StudioDraft, name: String, listing: StudioPublishApi.Listing) {
    val (code, answer) = ShellApi.postJson(
        "api/studio/draft/${java.net.URLEncoder.encode(dr.id, "UTF-8")}/details",
        JSONObject().put("name", name).put("description", listing.description).put("tags", listing.tags),
    )
    if (code != 200) throw IOException(answer.optString("error").ifBlank { "Couldn't save the details" })
}

@Composable
private fun StudioIntro(onNew: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Text("Studio", color = StudioPalette.foreground, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Design your own watch faces.", Modifier.padding(top = 4.dp), color = StudioPalette.muted, fontSize = 15.sp)
        Box(
            Modifier.padding(top = 16.dp).clip(RoundedCornerShape(24.dp)).background(StudioPalette.accent)
                .clickable(onClick = onNew).padding(horizontal = 22.dp, vertical = 12.dp),
        ) {
            Text("+  New Design", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun StudioSection(title: String) {
    Text(title, Modifier.padding(top = 8.dp), color = StudioPalette.foreground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/** One design: its preview, name and status; tap opens the editor, long-press or ⋯ the menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DraftCell(
    dr: StudioDraft,
    nav: ShellNav,
    scope: CoroutineScope,
    appContext: Context,
    failed: MutableState<String?>,
    detailsFor: MutableState<StudioDraft?>,
    deleting: MutableState<StudioDraft?>,
) {
    val menuOpen = remember { mutableStateOf(false) }
    val open = remember(nav, dr) { PushStudioEditorAction(nav, dr) }
    val showMenu = remember { ShowMenuAction(menuOpen) }
    val shape = if (dr.shape == "R") CircleShape else RoundedCornerShape(16.dp)
    Column(Modifier.combinedClickable(onClick = open, onLongClick = showMenu)) {
        Box {
            AsyncImage(
                model = dr.previewUrl,
                contentDescription = dr.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(shape).background(StudioPalette.card),
            )
            Box(Modifier.align(Alignment.TopEnd)) {
                Icon(
                    ShellIcons.dots, "Design actions", tint = StudioPalette.foreground,
                    modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = showMenu)
                        .padding(4.dp).size(16.dp),
                )
                ShellDropdownMenu(expanded = menuOpen.value, onDismissRequest = remember { HideMenuAction(menuOpen) }) {
                    StudioMenuContent(nav, dr, scope, appContext, failed, menuOpen, detailsFor, deleting)
                }
            }
        }
        Text(dr.name, Modifier.padding(top = 6.dp), color = StudioPalette.foreground, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row { Text(if (dr.isLocal) "On this device" else dr.status, color = StudioPalette.muted, fontSize = 11.sp, maxLines = 1) }
    }
}
