/*
 * Loads a list of faces for one of several grid sources and shows it as an adaptive grid on a
 * black background, with a spinner while loading and red error text if loading fails. For a loaded
 * collection it adds a parallax banner image, a title item that scrolls with the grid, and a
 * pinned back-and-title strip that fades in as the banner leaves. A rough scroll offset in pixels,
 * derived from the grid state, drives the banner shift, its darkening and the strip's fade. A
 * top-right menu for collections offers copy link, share and report, or edit and delete when the
 * signed-in user is the author. Editing reloads the collection by its new slug, and a successful
 * delete calls onBack.
 */
package slide.watchFrenzy.nativeshell

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.launch

// Grid of faces for a feed, colour bucket, fresh/remixable list, similar set, author or collection.

@Composable
fun GridScreen(
    title: String,
    source: GridSource,
    nav: ShellNav,
    active: Boolean,
    onBack: () -> Unit,
) {
    // Null means the load has not finished or has failed. errorMsg tells the two cases apart, so
    // the spinner shows only while both are null.
    var watches by remember { mutableStateOf<List<Face>?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Intercept the system back button when this is the active frame.
    BackHandler(enabled = active, onBack = onBack)

    // Collection metadata and the display name; author and collection sources fill the
    // name in when no title was given.
    var collection by remember { mutableStateOf<CollectionInfo?>(null) }
    // Seeded once from title. The loader below only overwrites it when it is empty, so a title
    // passed in always wins over the fetched name.
    var displayName by remember { mutableStateOf(title) }
    // Flags for the overflow menu, the editor overlay and the delete dialog. deleteError replaces
    // the dialog's question text after a failed delete.
    var menuOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    // Scope tied to this composition. Coroutines launched for the edit refresh and the delete are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Re-runs whenever source changes. watches is not reset first, so the previous list stays on
    // screen until the new result is assigned.
    LaunchedEffect(source) {
        try {
            // The when is exhaustive over the source types, and each branch yields the face list.
            // Author and collection branches also fill in the name, and the collection branch
            // records metadata for the banner and menu.
            watches = when (source) {
                is GridSource.Feed -> ShellApi.feed(source.id).second
                is GridSource.Color -> ShellApi.byColor(source.bucket)
                is GridSource.Fresh -> ShellApi.freshFaces()
                is GridSource.Remixable -> ShellApi.faceList("api/watches?device=wear&shape=R&limit=60&remixable=1&sort=trending")
                is GridSource.Similar -> ShellApi.similar(source.id, 60).first
                is GridSource.Author -> {
                    // byAuthor returns the author's name paired with their faces.
                    val (name, list) = ShellApi.byAuthor(source.userId)
                    if (displayName.isEmpty()) displayName = name
                    list
                }
                is GridSource.Collection -> {
                    // collectionDetail returns metadata plus faces. The same call is used again
                    // after an edit to refresh the screen.
                    val (info, list) = ShellApi.collectionDetail(source.slug)
                    if (displayName.isEmpty()) displayName = info.name
                    collection = info
                    list
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or switching source does not
            // show up as an error message.
            throw e
        } catch (e: Exception) {
            // Any other failure leaves watches null, which switches the null branch below from the
            // spinner to this text.
            errorMsg = e.message ?: e.toString()
        }
    }

    // Later children of this Box draw over the grid. That is how the plain header, the menu button
    // and the dialogs sit on top of the content.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Copied into a local val so the null and empty checks below smart-cast a stable value
        // rather than the delegated state.
        val list = watches
        when {
            // Still loading or failed. The empty-list case is only special for collections; other
            // sources fall through to an empty grid.
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (errorMsg != null) Text(
                    errorMsg!!,
                    color = Color.Red,
                    modifier = Modifier.padding(24.dp)
                ) else
                    ShellSpinner(color = ShellAccent)
            }
            // Empty collection placeholder.
            list.isEmpty() && source is GridSource.Collection -> Column(
                modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, top = shellHeaderInset + 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Round 96dp badge with a faint gradient fill and outline, holding the glyph.
                Box(
                    modifier = Modifier.size(96.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color.White.copy(0.10f), Color.White.copy(0.05f))))
                        .border(1.dp, Color.White.copy(0.10f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Decorative, so it has no content description; the text below carries the
                    // meaning.
                    Icon(
                        EmptyIcon,
                        null,
                        tint = Color.White.copy(0.3f),
                        modifier = Modifier.size(48.dp)
                    )
                }
                // Headline of the empty state, followed by a dimmer explanatory line.
                Text(
                    "Collection is Empty",
                    color = Color.White.copy(0.7f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
                )
                // Secondary line, smaller and dimmer than the headline.
                Text("No watch faces in this collection yet.", color = Color.White.copy(0.5f), fontSize = 16.sp)
            }
            else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                // The scrolling banner header is only shown for a loaded collection with an id.
                val info = collection?.takeIf { source is GridSource.Collection && it.id.isNotEmpty() }
                // Density is needed to turn dp sizes into the pixel units used by the scroll
                // offset.
                val density = LocalDensity.current
                // Shared by the grid and the offset calculation, so ys follows the grid's real
                // scroll position.
                val listState = rememberLazyGridState()
                // Status bar height in dp. It is added to the banner height and the banner Box is
                // padded by it, so the image starts below the status bar.
                val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
                // Candidate banner height of 45% of the available height. The smaller of this and
                // the width term wins.
                val bannerContent = maxHeight * 0.45f
                // Width-based candidate height. Example: maxWidth 400dp gives about 163dp and
                // maxHeight 800dp gives 360dp, so 163dp is used, the image is cropped and the
                // banner is 163dp plus statusTop.
                val bannerWidth = maxWidth * 0.4074074f
                // When the height term is the smaller one the banner image is fitted, not cropped.
                val fitImage = bannerContent < bannerWidth
                // In landscape, for example 900dp wide and 400dp high, the height term of 180dp is
                // smaller. fitImage is then true and the banner is 180dp plus statusTop.
                val bannerHeight = minOf(bannerWidth, bannerContent) + statusTop
                // Banner height in pixels, used as the scale for the parallax cap, the darkening
                // and the strip fade.
                val bannerPx = with(density) { bannerHeight.toPx() }
                // Pixel height of the pinned strip, which is the status bar plus the 64dp row
                // below. The strip fade completes over this distance.
                val chromeTargetPx = with(density) { (statusTop + 64.dp).toPx() }
                // Pixel size of the 24dp vertical spacing between grid rows, added once per row
                // passed.
                val rowPx = with(density) { 24.dp.toPx() }
                // Last measured heights of the first item and of the following rows.
                var firstRowPx by remember { mutableStateOf(0) }
                // Overwritten by every visible item other than index 0, so it holds the height of
                // the last such item in the visible list.
                var secondRowPx by remember { mutableStateOf(0) }
                // Approximate scroll offset in px, counting two items per row after the first.
                val ys = remember(info != null) {
                    // Reads the grid state, so it recomputes on scroll. It is keyed on whether a
                    // banner exists, so it is rebuilt when the header layout changes.
                    derivedStateOf {
                        // Records item heights as a side effect while they are visible, because
                        // items that have scrolled off are no longer measured.
                        for (l in listState.layoutInfo.visibleItemsInfo) {
                            if (l.index == 0) firstRowPx = l.size.height else secondRowPx = l.size.height
                        }
                        // Example: first item 100px, other rows 300px, rowPx 60 and index 5 at the
                        // top. The offset is 100 + 60 + 2 × 360 = 880px plus the first item's own
                        // scroll offset.
                        val top = listState.firstVisibleItemIndex
                        (if (top == 0) 0f else firstRowPx + rowPx + (top - 1) / 2 * (secondRowPx + rowPx)) +
                            listState.firstVisibleItemScrollOffset
                    }
                }
                // The banner Box is drawn before the grid, so the grid scrolls over it.
                if (info != null) {
                    // Gradient hue derived from the collection id.
                    val hue = (info.id.sumOf { it.code } % 360).toFloat()
                    // translationY moves the banner up at half the scroll speed. The cap of 2 ×
                    // bannerPx keeps it from moving more than one banner height.
                    Box(
                        modifier = Modifier
                            .padding(top = statusTop)
                            .fillMaxWidth()
                            .height(bannerHeight - statusTop)
                            .graphicsLayer { translationY = -min(ys.value, bannerPx * 2) * 0.5f }
                            .background(
                                Brush.linearGradient(
                                    listOf(Color.hsl(hue, 0.5f, 0.25f), Color.hsl((hue + 40) % 360, 0.4f, 0.15f))
                                )
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Image address built from the collection id. The same model is used for
                        // both the backdrop and the main image.
                        val bannerUrl = "https://cdn.facestore.example/packs/${info.id}_w1080.webp"
                        // Blurred backdrop behind a fitted image (API 31+ only).
                        if (fitImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) AsyncImage(
                            model = bannerUrl, contentDescription = null,
                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().then(Modifier.blur(40.dp))
                        )
                        // Cropped to fill on portrait layouts, fitted whole on wide ones. In the
                        // fitted case the blurred copy fills the side bands where the API allows
                        // it.
                        AsyncImage(
                            model = bannerUrl, contentDescription = null,
                            contentScale = if (fitImage) ContentScale.Fit else ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                        // Darkens the banner as it scrolls away.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer { alpha = (ys.value / (bannerPx * 1.5f)).coerceIn(0f, 1f) * 0.8f }
                                .background(Color.Black)
                        )
                    }
                }
                // With a banner the first grid item starts 16dp below it; otherwise it starts 16dp
                // below the shared header inset.
                val gridPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, bottom = 32.dp,
                    top = if (info != null) bannerHeight + 16.dp else shellHeaderInset + 16.dp,
                )
                // Adaptive columns fit as many 130dp-minimum cells as the width allows. Example:
                // 400dp minus 32dp padding is 368dp, which holds two cells plus a 24dp gap (284dp)
                // but not three (438dp).
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 130.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = gridPadding,
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Collection name as a full-width first item that scrolls with the grid.
                    if (info != null) item(span = { GridItemSpan(maxLineSpan) }, key = "title") {
                        // Large title that scrolls away with the grid. The same name reappears in
                        // the pinned strip once the fade starts.
                        Text(
                            displayName,
                            color = Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Black,
                            lineHeight = 36.sp
                        )
                    }
                    // Face ids are used as item keys, so they must be unique within the list,
                    // because a lazy grid rejects duplicate keys.
                    items(list.size, key = { list[it].id }) { GridItemContent(list, nav, list, source)(this, it) }
                }
                if (info != null) {
                    // Pinned chrome strip that fades in as the banner scrolls away.
                    val fade = ((ys.value - (bannerPx - chromeTargetPx)) / chromeTargetPx).coerceIn(0f, 1f)
                    // Example with bannerPx 1000 and chromeTargetPx 300: fade is 0 up to an offset
                    // of 700px, 0.5 at 850px and 1 from 1000px on.
                    val background = Color.Black.copy(alpha = fade)
                    // End padding of 64dp leaves room for the menu button drawn at the top end of
                    // the outer Box.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(background)
                            .statusBarsPadding()
                            .height(64.dp)
                            .padding(start = 8.dp, end = 64.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Its dark circle is strongest, at 0.4 alpha, while the banner is showing,
                        // and fades out as the strip's own background fades in.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, "Back",
                            tint = Color.White, modifier = Modifier
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = (1f - fade) * 0.4f))
                                .clickable(onClick = onBack)
                                .padding(10.dp)
                                .size(24.dp)
                        )
                        // Shares the fade value, so the strip title appears only as the large
                        // title scrolls under the strip.
                        Text(
                            displayName,
                            color = Color.White.copy(alpha = fade),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }
        }
        // Plain header unless the collection banner provides its own back row.
        if (collection?.takeIf { source is GridSource.Collection && it.id.isNotEmpty() } == null ||
            (watches ?: emptyList()).isEmpty()
        ) CategoryHeader(name = displayName, onBack = onBack)

        // Collection owned by the signed-in user, enabling edit and delete.
        val ownInfo = collection?.takeIf { it.author.isNotEmpty() && it.author == ShellApi.myUserId() }
        // Taken here because the menu callbacks run outside composition and need a Context for the
        // clipboard, toast and activities.
        val context = LocalContext.current
        // The menu appears only for collection sources after their metadata has loaded, which also
        // means after a successful fetch.
        if (source is GridSource.Collection && collection != null) {
            // Aligned to the top end and padded below the status bar, so it lines up with the
            // pinned strip's 64dp row.
            Box(modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 8.dp, end = 8.dp)) {
                Icon(
                    Icons.Filled.MoreVert, "More options",
                    tint = Color.White,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.3f))
                        .clickable { menuOpen = true }
                        .padding(10.dp)
                        .size(24.dp)
                )
                // Each item closes the menu before running its action.
                ShellDropdownMenu(menuOpen, { menuOpen = false }) {
                    // Link built from the slug of this screen's source, not from the possibly
                    // edited slug returned by the editor.
                    val link = "https://facestore.example/collection/${source.slug}"
                    if (ownInfo != null) DropdownMenuItem(
                        text = { Text("Edit collection") },
                        onClick = {
                            menuOpen = false
                            editing = true
                        },
                        leadingIcon = { MenuIcon(Icons.Filled.Edit) }
                    )
                    // Copies the link to the clipboard as plain text with a "Collection" label and
                    // confirms it with a short toast.
                    DropdownMenuItem(
                        text = { Text("Copy link") },
                        onClick = {
                            menuOpen = false
                            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("Collection", link))
                            Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
                        },
                        leadingIcon = { MenuIcon(Icons.Filled.Share) }
                    )
                    // Sends the link through the system chooser so the user picks the target app;
                    // the chooser title is null.
                    DropdownMenuItem(
                        text = { Text("Share") },
                        onClick = {
                            menuOpen = false
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                                    null
                                )
                            )
                        },
                        leadingIcon = { MenuIcon(Icons.Filled.Send) }
                    )
                    // Offered only when the user does not own the collection; owners get Edit and
                    // Delete instead.
                    if (ownInfo == null) DropdownMenuItem(
                        text = { Text("Report") },
                        onClick = {
                            menuOpen = false
                            // Opens a mail draft; failures (e.g. no mail app) are ignored.
                            runCatching {
                                // The subject carries the current display name.
                                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@facestore.example"))
                                    .putExtra(Intent.EXTRA_SUBJECT, "Report Collection: $displayName")
                                // The body starts with the collection id followed by an empty
                                // reason section for the user to fill in.
                                context.startActivity(
                                    intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Collection ID: ${collection?.id}\n\nReason for report:\n"
                                    )
                                )
                            }
                        },
                        leadingIcon = { MenuIcon(Icons.Filled.Warning) }
                    )
                    if (ownInfo != null) DropdownMenuItem(
                        text = { Text("Delete collection") },
                        onClick = {
                            menuOpen = false
                            deleteError = null
                            confirmDelete = true
                        },
                        leadingIcon = { MenuIcon(Icons.Filled.Delete) }
                    )
                }
            }
        }
        // Shown only while editing for a collection the user owns; the editor receives the
        // collection id.
        if (editing && ownInfo != null) CollectionEditor(
            ownInfo.id,
            onDismiss = { editing = false },
            onSaved = { newSlug ->
                editing = false
                scope.launch {
                    // Reloads with the slug returned after saving. A failed reload is swallowed
                    // and the old metadata and list stay on screen.
                    runCatching { ShellApi.collectionDetail(newSlug) }.onSuccess { (info, list) ->
                        collection = info
                        // Set unconditionally, unlike the initial load, so a renamed collection
                        // shows its new name even when a title was passed in.
                        displayName = info.name
                        watches = list
                    }
                }
            }
        )
        // Shown only when the user owns the collection. Its text switches to deleteError after a
        // failed attempt.
        if (confirmDelete && ownInfo != null) AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog stays open until the delete succeeds, so the user can retry
                        // or cancel after an error.
                        try {
                            // A non-null result from deleteCollection is treated as an error
                            // message and rethrown, so it reaches the catch below.
                            ShellApi.deleteCollection(ownInfo.id)?.let { throw IllegalStateException(it) }
                            confirmDelete = false
                            // Leaves the screen after a successful delete, since the collection no
                            // longer exists.
                            onBack()
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the scope is not reported as a failed
                            // delete.
                            throw e
                        } catch (e: Exception) {
                            // Shown in place of the question text while the dialog stays open.
                            deleteError = e.message ?: e.toString()
                        }
                    }
                }) { Text("Delete", color = Color.Red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete collection?") },
            text = {
                Text(
                    deleteError
                        ?: "Are you sure you want to delete \"${ownInfo.name}\"? This action cannot be undone."
                )
            }
        )
    }
}

/**
 * Shared 22dp menu icon with a slightly dimmed white tint; it has no content description because
 * the item text labels the action.
 */
@Composable
private fun MenuIcon(vector: ImageVector, tint: Color = Color.White.copy(alpha = 0.8f)) =
    Icon(vector, null, tint = tint, modifier = Modifier.size(22.dp))

// 20x20 expand glyph (even-odd fill) shown in the empty collection state.
private val EmptyIcon: ImageVector = ImageVector.Builder(
    name = "Expand", defaultWidth = 20.dp, defaultHeight = 20.dp,
    viewportWidth = 20f, viewportHeight = 20f,
).addPath(
    fill = SolidColor(Color.White), pathFillType = PathFillType.EvenOdd,
    pathData = PathParser().parsePathString(
        "M3 4a1 1 0 011-1h4a1 1 0 010 2H6.414l2.293 2.293a1 1 0 01-1.414 " +
            "1.414L5 6.414V8a1 1 0 01-2 0V4zm9 1a1 1 0 010-2h4a1 1 0 011 1v4a1 " +
            "1 0 01-2 0V6.414l-2.293 2.293a1 1 0 11-1.414-1.414L13.586 5H12zm-9 " +
            "7a1 1 0 012 0v1.586l2.293-2.293a1 1 0 111.414 1.414L6.414 15H8a1 1 " +
            "0 010 2H4a1 1 0 01-1-1v-4zm13-1a1 1 0 011 1v4a1 1 0 01-1 1h-4a1 1 " +
            "0 010-2h1.586l-2.293-2.293a1 1 0 111.414-1.414L15 13.586V12a1 1 0 " +
            "011-1z"
    ).toNodes(),
).build()
