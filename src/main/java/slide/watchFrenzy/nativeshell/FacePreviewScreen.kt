package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val PreviewSheet = Color(0xFF1C1C1E)
private val PreviewDim = Color.White.copy(alpha = 0.6f)

/** The watch outline a face is drawn in: round faces in a circle, the others in a rounded square. */
private fun faceShape(face: Face): Shape = if (face.shape == "R") CircleShape else RoundedCornerShape(22)

/**
 * The face preview: the face (and the list it was opened from, as pages that keep loading from
 * [source] at both ends), its designer, likes and views, the install button, save to collection,
 * share, customize in Studio, delete for its owner, and the comment thread. [zoomed] says the
 * screen opened zooming from a tile; [onZoomDone] clears that once the screen has settled.
 */
@Composable
fun FacePreviewScreen(
    face: Face,
    active: Boolean,
    settled: Boolean,
    nav: ShellNav,
    zoomed: Boolean,
    list: List<Face>?,
    source: GridSource?,
    onZoomDone: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    val zoomTarget = LocalZoomTarget.current

    val faces = remember { mutableStateOf(list?.takeIf { l -> l.any { it.id == face.id } } ?: listOf(face)) }
    val faceId = remember { mutableStateOf(face.id) }
    val shifting = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val loadingBack = remember { mutableStateOf(false) }
    val trendingOffset = remember { mutableStateOf(0) }
    val usedSources = remember(source) { setOfNotNull(source) }
    val pager = rememberPagerState(initialPage = faces.value.indexOfFirst { it.id == face.id }.coerceAtLeast(0)) { faces.value.size }

    // Wrist motion tilts the face a little (rotation vector, drift filtered out).
    val tilt = remember { mutableStateOf(Offset.Zero) }
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        if (sm == null || sensor == null) TiltDisposeEmpty() else {
            val l = TiltListener(FloatArray(9), FloatArray(3), Ref.ObjectRef(), Ref.ObjectRef<Offset>().apply { element = Offset.Zero }, tilt)
            sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_GAME)
            TiltDisposeUnregister(sm, l)
        }
    }

    // Sign-in and sign-out bump the activity's session version: the session is read again and the
    // detail (liked, mine) loaded again for it.
    val sessionVersion = (context as? NativeShellActivity)?.sessionVersion
    val detailCache = remember(sessionVersion) { mutableStateMapOf<String, FaceDetail>() }
    val fileCache = remember { mutableStateMapOf<String, File>() }
    val docCache = remember { mutableStateMapOf<String, PreviewDoc>() }
    var sheet by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    BackHandler(active) { if (sheet != null) sheet = null else onBack() }

    LaunchedEffect(settled) { if (settled && zoomed) onZoomDone() }
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect(FaceIdPageCollector(shifting, faces, faceId)) }
    LaunchedEffect(pager) {
        val last = Ref.IntRef().apply { element = pager.currentPage }
        snapshotFlow { pager.currentPage }.collect(PageChangeHaptics(last, pager, haptics, shifting))
    }
    // Endless paging from the list's source: the next page near the end, an older one near the start.
    if (source != null) {
        LaunchedEffect(pager) {
            snapshotFlow { pager.currentPage >= faces.value.size - 3 }.collect { near ->
                if (near && !loadingMore.value) {
                    loadingMore.value = true
                    launch { loadMoreFacesAndAppend(source, usedSources, faces, trendingOffset, loadingMore) }
                }
            }
        }
        LaunchedEffect(pager) {
            snapshotFlow { pager.currentPage <= 1 && !shifting.value }.collect { near ->
                if (near && !loadingBack.value) {
                    loadingBack.value = true
                    launch { loadBackFaces(pager, source, usedSources, faces, trendingOffset, shifting, faceId, loadingBack) }
                }
            }
        }
    }

    val current = faces.value.firstOrNull { it.id == faceId.value } ?: face
    LaunchedEffect(current.id, sessionVersion) {
        if (detailCache[current.id] == null) loadFaceDetail(current, detailCache)
        if (docCache[current.id] == null) loadPreviewDocFor(current, context, fileCache, docCache)
    }
    val detail = detailCache[current.id]
    val mine = detail != null && detail.authorId.isNotEmpty() && detail.authorId == ShellApi.myUserId()

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            PreviewHeader(current.title, onBack, if (mine) ({ confirmDelete = true }) else null)
            HorizontalPager(pager, Modifier.fillMaxWidth().aspectRatio(1f), key = { faces.value[it].id }) { page ->
                val f = faces.value[page]
                val isCurrent = f.id == faceId.value
                Box(Modifier.fillMaxSize().padding(36.dp), contentAlignment = Alignment.Center) {
                    if (isCurrent) DisposableEffect(f.id) { onDispose { FaceOnScreen.clear(f.id) } }
                    AsyncImage(
                        model = f.thumbUrl,
                        contentDescription = f.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer {
                                if (isCurrent) {
                                    rotationY = tilt.value.x * 8f
                                    rotationX = -tilt.value.y * 8f
                                }
                            }
                            .clip(faceShape(f)).background(PreviewSheet)
                            .onGloballyPositioned { c ->
                                if (f.id == faceId.value) { zoomTarget(c); FaceOnScreen.set(f.id, c) }
                            },
                    )
                }
            }
            key(current.id, sessionVersion) {
                FaceInfo(current, detail, docCache[current.id], fileCache, nav, onOpenSheet = { sheet = it })
            }
            Spacer(Modifier.height(48.dp).navigationBarsPadding())
        }
        when (sheet) {
            "collections" -> CollectionsSheet(current) { sheet = null }
            "share" -> ShareSheet(current, detail) { sheet = null }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(text = "Delete Watch Face?") },
            text = { Text("\"${current.title}\" is removed from your designs and from the gallery.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteFaceAndGoBack(current, onBack, context) }
                }) { Text(text = "Delete", color = Color(0xFFF87171)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(text = "Cancel") } },
        )
    }
}

@Composable
private fun PreviewHeader(title: String, onBack: () -> Unit, onDelete: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
            modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(10.dp).size(24.dp),
        )
        Text(
            title, Modifier.weight(1f).padding(horizontal = 8.dp), color = Color.White, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (onDelete != null) {
            Icon(
                Icons.Filled.Delete, "Delete", tint = Color(0xFFF87171),
                modifier = Modifier.clip(CircleShape).clickable { onDelete() }.padding(10.dp).size(22.dp),
            )
        }
    }
}

/** Everything under the face: designer, counts, install, actions, description and comments. */
@Composable
private fun FaceInfo(
    face: Face,
    detail: FaceDetail?,
    doc: PreviewDoc?,
    fileCache: Map<String, File>,
    nav: ShellNav,
    onOpenSheet: (String) -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? NativeShellActivity
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    val signedIn = ShellApi.isSignedIn()

    val liked = remember { mutableStateOf(false) }
    val likeDelta = remember { mutableStateOf(0) }
    val likeBurst = remember { mutableStateOf(0) }
    val heartPop = remember { Animatable(1f) }
    val following = remember { mutableStateOf(false) }
    val opening = remember { mutableStateOf(false) }
    val watchFile = remember { mutableStateOf(fileCache[face.id]) }
    LaunchedEffect(fileCache[face.id]) { fileCache[face.id]?.let { watchFile.value = it } }

    LaunchedEffect(Unit) { if (signedIn) liked.value = likedCheck(face.id) }
    LaunchedEffect(detail?.authorId) {
        val author = detail?.authorId?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        if (signedIn && author != ShellApi.myUserId()) following.value = runCatching { ShellApi.isFollowing(author) }.getOrDefault(false)
    }
    LaunchedEffect(likeBurst.value) { heartPopAnimation(heartPop, likeBurst) }

    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Text(face.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Designer row: avatar, name, follow.
        val author = detail?.author?.takeIf { it.isNotBlank() } ?: face.author
        if (author.isNotBlank()) {
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(enabled = detail != null) {
                        detail?.let { nav.push(ShellScreen.User(it.authorId, author)) }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = detail?.avatarUrl, contentDescription = null,
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(PreviewSheet),
                    )
                    Text(author, Modifier.padding(start = 10.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                if (detail != null && detail.authorId.isNotEmpty() && detail.authorId != ShellApi.myUserId()) {
                    Pill(if (following.value) "Following" else "Follow", filled = !following.value) {
                        if (!signedIn) { nav.push(ShellScreen.SignIn()); return@Pill }
                        haptics.tap()
                        val on = following.value
                        following.value = !on
                        scope.launch { setFollowing(detail, on, following) }
                    }
                }
            }
        }
        // Counts and the like button.
        Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (liked.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (liked.value) "Unlike" else "Like",
                tint = if (liked.value) Color(0xFFFF375F) else Color.White,
                modifier = Modifier.scale(heartPop.value).clip(CircleShape).clickable {
                    if (!signedIn) { nav.push(ShellScreen.SignIn()); return@clickable }
                    val was = liked.value
                    liked.value = !was
                    if (!was) { haptics.success(); likeBurst.value += 1 } else haptics.tap()
                    scope.launch { applyLikeToggle(face, was, liked, likeDelta) }
                }.padding(6.dp).size(26.dp),
            )
            Text(compactCount((detail?.likes ?: face.likes) + likeDelta.value), color = Color.White, fontSize = 15.sp)
            if (detail != null) {
                Text("  ·  ${compactCount(detail.views)} views", color = PreviewDim, fontSize = 15.sp)
            }
            if (detail?.isFree == true) Text("  ·  Free", color = ShellAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Install.
        Box(
            Modifier.padding(top = 16.dp).fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                .background(ShellAccent).clickable(enabled = activity != null) {
                    haptics.confirm()
                    activity?.let { ShellInstaller.install(it, face, detail) }
                },
            contentAlignment = Alignment.Center,
        ) { Text("Install on watch", color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        // Actions.
        Row(Modifier.padding(top = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton(Icons.Filled.Add, "Save", Modifier.weight(1f)) {
                if (signedIn) onOpenSheet("collections") else nav.push(ShellScreen.SignIn())
            }
            ActionButton(ShellIcons.share, "Share", Modifier.weight(1f)) { onOpenSheet("share") }
            if (detail?.remixable != false) {
                ActionButton(Icons.Filled.Edit, if (opening.value) "Opening…" else "Customize", Modifier.weight(1f)) {
                    if (opening.value) return@ActionButton
                    opening.value = true
                    scope.launch { editFaceInStudio(nav, context, face, watchFile, opening) }
                }
            }
        }
        // About.
        detail?.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(top = 18.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
        }
        val facts = listOfNotNull(
            detail?.createdDate?.takeIf { it.isNotBlank() }?.take(10)?.let { "Published $it" },
            doc?.takeIf { it.layerCount > 0 }?.let { "${it.layerCount} layers" },
            detail?.features?.takeIf { it.isNotEmpty() }?.joinToString(", "),
        )
        if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), Modifier.padding(top = 10.dp), color = PreviewDim, fontSize = 13.sp)
        Similar(face, nav)
        Comments(face, nav)
    }
}

@Composable
private fun Pill(label: String, filled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (filled) Color.White else Color.Transparent)
            .border(1.dp, Color.White.copy(alpha = if (filled) 0f else 0.4f), RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 7.dp),
    ) { Text(label, color = if (filled) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun ActionButton(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(PreviewSheet).clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(22.dp))
        Text(label, Modifier.padding(top = 4.dp), color = Color.White, fontSize = 13.sp)
    }
}

/** "More like this": faces similar to [face], each opening in a preview of that list. */
@Composable
private fun Similar(face: Face, nav: ShellNav) {
    var similar by remember { mutableStateOf<List<Face>>(emptyList()) }
    LaunchedEffect(face.id) {
        similar = runCatching { ShellApi.similar(face.id, 12).first }.getOrDefault(emptyList()).filter { it.id != face.id }
    }
    if (similar.isEmpty()) return
    Text("More like this", Modifier.padding(top = 24.dp, bottom = 10.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(similar, key = { it.id }) { f ->
            AsyncImage(
                model = f.thumbUrl, contentDescription = f.title, contentScale = ContentScale.Crop,
                modifier = Modifier.size(96.dp).clip(faceShape(f)).background(PreviewSheet)
                    .clickable { nav.push(ShellScreen.Preview(f, similar, GridSource.Similar(face.id))) },
            )
        }
    }
}

/** The comment thread with a composer (text and an optional photo). */
@Composable
private fun Comments(face: Face, nav: ShellNav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<Pair<android.graphics.Bitmap, ByteArray>?>(null) }
    val sending = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { pickPhoto(context, it, photo) } }
    }
    LaunchedEffect(face.id) {
        comments.value = runCatching { withContext(Dispatchers.IO) { ShellApi.comments(face.id) } }.getOrDefault(emptyList())
    }
    Text(
        if (comments.value.isEmpty()) "Comments" else "Comments (${comments.value.size})",
        Modifier.padding(top = 24.dp, bottom = 8.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
    )
    if (ShellApi.isSignedIn()) {
        photo.value?.let { (bmp, _) ->
            Box(Modifier.padding(bottom = 8.dp)) {
                Image(bmp.asImageBitmap(), null, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                Text("✕", Modifier.align(Alignment.TopEnd).clickable { photo.value = null }.padding(4.dp), color = Color.White)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Add, "Add photo", tint = Color.White,
                modifier = Modifier.clip(CircleShape).clickable { pick.launch("image/*") }.padding(8.dp).size(22.dp),
            )
            TextField(
                value = draft.value, onValueChange = { draft.value = it },
                modifier = Modifier.weight(1f), placeholder = { Text("Add a comment") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = PreviewSheet, unfocusedContainerColor = PreviewSheet,
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                ),
            )
            val canSend = !sending.value && (draft.value.isNotBlank() || photo.value != null)
            Icon(
                ShellIcons.send, "Send", tint = if (canSend) ShellAccent else PreviewDim,
                modifier = Modifier.clip(CircleShape).clickable(enabled = canSend) {
                    sending.value = true
                    scope.launch { postComment(face, comments.value, context, draft, photo, comments, sending) }
                }.padding(8.dp).size(22.dp),
            )
        }
    } else {
        Text(
            "Sign in to comment", Modifier.clickable { nav.push(ShellScreen.SignIn()) }.padding(vertical = 8.dp),
            color = ShellAccent, fontSize = 15.sp,
        )
    }
    for (c in comments.value) CommentRow(c)
}

@Composable
private fun CommentRow(c: Comment) {
    Row(Modifier.padding(top = 14.dp)) {
        AsyncImage(model = c.avatarUrl, contentDescription = null, modifier = Modifier.size(32.dp).clip(CircleShape).background(PreviewSheet))
        Column(Modifier.padding(start = 10.dp)) {
            Row {
                Text(c.author, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("  ${c.createdAt.take(10)}", color = PreviewDim, fontSize = 12.sp)
            }
            if (c.text.isNotBlank()) Text(c.text, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
            c.imageUrl?.let {
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.padding(top = 6.dp).size(160.dp).clip(RoundedCornerShape(10.dp)))
            }
        }
    }
}

/** A bottom sheet over the preview: a dim scrim that closes it, and the sheet body. */
@Composable
private fun PreviewSheetFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    val scrim = remember { Animatable(0f) }
    val fly = remember { Animatable(0f) }
    LaunchedEffect(Unit) { launch { fadeInScrim(scrim) }; flyIn(fly) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f * scrim.value))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().graphicsLayer { translationY = (1f - fly.value) * size.height }
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(PreviewSheet)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .navigationBarsPadding().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        ) { content() }
    }
}

/** Save to collection: the user's collections, each toggling whether [face] is in it. */
@Composable
private fun CollectionsSheet(face: Face, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val collections = remember { mutableStateOf<List<MyCollection>?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(face.id) {
        collections.value = runCatching { myCollectionsLoad(face.id) }.onFailure { failed = true }.getOrNull()
    }
    PreviewSheetFrame(onClose) {
        Text("Save to collection", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val list = collections.value
        when {
            failed -> Text("Couldn't load your collections", Modifier.padding(vertical = 16.dp), color = PreviewDim)
            list == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { ShellSpinner(color = ShellAccent) }
            list.isEmpty() -> Text("You have no collections yet", Modifier.padding(vertical = 16.dp), color = PreviewDim)
            else -> for (c in list) {
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { collectionToggle(c, face, collections) } }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(c.name, color = Color.White, fontSize = 16.sp)
                        Text("${c.count} faces", color = PreviewDim, fontSize = 13.sp)
                    }
                    if (c.saved) Icon(Icons.Filled.Check, "Saved", tint = ShellAccent)
                }
            }
        }
    }
}

/**
 * Share: the share cards (one page per template, made on demand), a strip of the templates, and
 * the destinations; an image destination gets the selected card.
 */
@Composable
private fun ShareSheet(face: Face, detail: FaceDetail?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cards = remember { mutableStateMapOf<String, ByteArray>() }
    val faceBytes = remember { mutableStateOf<ByteArray?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    var templates by remember { mutableStateOf<List<ShellApi.ShareTemplate>>(emptyList()) }
    val live = remember(face.id) {
        val folder = File(context.cacheDir, "nativeshell/share/${face.id}")
        ShareLive(File(folder, "live.png"), folder, onExport = {}, onSave = {})
    }
    val draft = detail?.buildSource == "draft"
    LaunchedEffect(face.id) {
        faceBytes.value = withContext(Dispatchers.IO) { loadFaceBytes(face) }
        templates = runCatching { ShellApi.shareTemplateList("wear") }.getOrDefault(emptyList())
    }
    val pager = rememberPagerState { templates.size }
    val strip = rememberLazyListState()
    LaunchedEffect(pager.currentPage, templates) { scrollStripToPage(templates, strip, pager) }
    // The selected template's card is made once the face image is in.
    LaunchedEffect(pager.currentPage, templates, faceBytes.value) {
        templates.getOrNull(pager.currentPage)?.let { ensureCard(cards, it.id, faceBytes, live, draft, face) }
    }
    PreviewSheetFrame(onClose) {
        Text("Share", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (templates.isNotEmpty()) {
            HorizontalPager(pager, Modifier.padding(top = 12.dp).fillMaxWidth().height(220.dp)) { page ->
                val t = templates[page].id
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val bmp = remember(cards[t]) { cards[t]?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
                    if (bmp == null) ShellSpinner(color = ShellAccent)
                    else Image(bmp, templates[page].name, Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Fit)
                }
            }
            val item = remember(templates, pager) { ShareTemplateItem(templates, pager, scope) }
            LazyRow(state = strip, modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(templates.size) { i -> item(this, i) }
            }
        }
        Row(Modifier.padding(top = 16.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (d in Destination.entries) {
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(enabled = busy.value == null) {
                        busy.value = d.name
                        scope.launch {
                            shareTemplate(d, templates.getOrNull(pager.currentPage), context, face, cards, live, draft, faceBytes, busy)
                        }
                    }.padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                        if (busy.value == d.name) ShellSpinner(Modifier.size(18.dp), color = Color.White)
                        else Text(d.label.take(1), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                    Text(d.label, Modifier.padding(top = 4.dp), color = Color.White, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
