/*
 * Composes a drop from picked media. It loads the user's synced watches to choose from and keeps
 * the caption, selection, progress and outcome in local state, and uploadDrop is passed those same
 * states. progress doubles as the uploading flag: while it is non-null, back, caption editing and
 * the post button are all disabled. When postedId gets a value, an effect bumps DropsEvents.posted
 * and closes the screen. The grid starts with a full-width header (media preview, caption,
 * prompt), followed by an error, a spinner, an empty hint, or one cell per synced watch.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * New drop: the picked photo or video (its cover), a caption, and the recently synced face it
 * shows. Posting uploads it with progress; once posted the screen closes and the Drops tab
 * switches to the user's own drops.
 */
@Composable
fun NewDropScreen(media: DropMedia, nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val caption = remember { mutableStateOf("") }
    // null means idle; a value is upload progress. The tap sets 0f before launching.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Filled in once the drop is posted; that change drives the close effect below.
    val postedId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var watches by remember { mutableStateOf<List<SyncedWatch>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<SyncedWatch?>(null) }
    val uploading = progress.value != null

    // Leaving is held back while the upload runs.
    BackHandler(active) { if (!uploading) onBack() }

    // Runs once per entry. Cancellation is rethrown so that leaving is not shown as an error; any
    // other failure shows its message, or the exception's text when there is no message.
    LaunchedEffect(Unit) {
        try {
            watches = ShellApi.syncedWatches()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: e.toString()
        }
    }
    // Also runs at first composition, while postedId is still null, and returns there. The shared
    // counter is bumped before the screen closes.
    LaunchedEffect(postedId.value) {
        if (postedId.value == null) return@LaunchedEffect
        DropsEvents.posted++
        onBack()
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while uploading, like the BackHandler, so the screen cannot be left
            // mid-upload.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back",
                Modifier.clip(CircleShape).clickable(enabled = !uploading, onClick = onBack).padding(8.dp).size(24.dp),
                tint = Color.White,
            )
            Text("New Drop", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
        }
        val list = watches
        // The cell content is remembered on both the list and the selection, so it is rebuilt only
        // when one of them changes. Tapping a cell sets selected, and the selected id is passed
        // back in.
        val content = remember(list, selected) {
            WatchItemContent(list.orEmpty(), { selected = it }, selected?.id)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(84.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header spans every column of the adaptive grid.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A video shows its cover frame; a photo, or a video without a cover, shows
                    // the file itself.
                    AsyncImage(
                        media.cover ?: media.file,
                        contentDescription = null,
                        modifier = Modifier.width(180.dp).aspectRatio(9f / 16f)
                            .clip(RoundedCornerShape(16.dp)).background(Color(0xFF1C1C1E)),
                        contentScale = ContentScale.Crop,
                    )
                    if (media.isVideo) Text("Video", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    OutlinedTextField(
                        caption.value,
                        { caption.value = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        enabled = !uploading,
                        placeholder = { Text("Say something about it…") },
                        maxLines = 3,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = ShellAccent, unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                        ),
                    )
                    Text(
                        "Which watch face is it?",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    )
                }
            }
            when {
                // Order matters: a failed load also leaves list null, so the error must be checked
                // before the spinner case.
                loadError != null -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(loadError!!, color = Color.Red, modifier = Modifier.padding(16.dp))
                }
                list == null -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { ShellSpinner(color = ShellAccent) }
                }
                list.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "Send a face to your watch first, then drop it here.",
                        color = Color.White.copy(alpha = 0.6f), textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    )
                }
                else -> items(list.size, key = WatchItemKey({ it.id }, list)) { with(content) { invoke(it) } }
            }
        }
        // The footer sits outside the grid, so the post button stays pinned below the scrolling
        // list.
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            error.value?.let { Text(it, color = Color.Red, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            progress.value?.let {
                LinearProgressIndicator(
                    progress = { it }, color = ShellAccent,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
            }
            val watch = selected
            // Posting needs a chosen watch and no upload already running.
            val canPost = watch != null && !uploading
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (canPost) ShellAccent else Color.White.copy(alpha = 0.1f))
                    .clickable(enabled = canPost) {
                        haptics.tap()
                        // Any earlier error is cleared, and progress is set before the coroutine
                        // starts. The button therefore disables at once, and a second tap cannot
                        // start another upload.
                        error.value = null
                        progress.value = 0f
                        // watch is non-null here because the click is enabled only when canPost
                        // held for this composition.
                        scope.launch { uploadDrop(media, watch!!, caption, scope, progress, postedId, error) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the same uploading flag that disables the button.
                Text(
                    if (uploading) "Posting…" else "Post drop",
                    color = if (canPost) Color.Black else Color.White.copy(alpha = 0.4f),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
