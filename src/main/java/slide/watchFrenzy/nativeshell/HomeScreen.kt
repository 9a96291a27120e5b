package slide.watchFrenzy.nativeshell

import android.content.Context
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.Coil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import slide.watchFrenzy.DevFeatures

/** Slugs of the personal home sections. */
internal val PERSONAL_SECTIONS = listOf("recommended", "because")

/** Slugs of the home sections. */
internal val SECTIONS = listOf(
    "featured", "top-converters", "trending",
    "new-releases", "popular-week", "staff-picks",
)

/** 24 hours, in ms — the Free Watch Faces row's window, counted from the
 *  first open recorded in the `first_seen_at` cookie (see [firstSeenAt]). */
private const val FREE_STRIP_WINDOW_MS = 24L * 60 * 60 * 1000

/**
 * The Free Watch Faces row. Shown only to users without VIP, within 24 h of
 * the first recorded open, and only when the collection has at least 3 faces
 * (the row shows up to 10). Any failure to load it just hides the row.
 */
internal suspend fun freeStrip(context: Context): FaceRowData? {
    if ((context as? NativeShellActivity)?.store?.hasVIP == true) return null
    // If the cookie was just created, firstSeenAt returns the current time, the difference is
    // about 0, and the row is shown.
    if (System.currentTimeMillis() - firstSeenAt() >= FREE_STRIP_WINDOW_MS) return null
    val faces = runCatching { ShellApi.collection("free-watch-faces").second }.getOrNull()
        ?: return null
    return if (faces.size >= 3) FaceRowData("Free Watch Faces", faces.take(10), GridSource.Collection("free-watch-faces"))
    else null
}

/** Epoch ms of this install's first recorded open, kept in a `first_seen_at`
 *  cookie on the server URL. When the cookie is missing or unreadable, the
 *  current time is stored (for a year) and returned. */
private fun firstSeenAt(): Long {
    val cm = CookieManager.getInstance()
    // A cookie value that does not parse as a Long falls through to the reset below, which
    // restarts the 24 h window.
    cm.getCookie(DevFeatures.serverURL)
        ?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("first_seen_at=") }
        ?.substringAfter('=')?.toLongOrNull()
        ?.let { return it }
    val now = System.currentTimeMillis()
    cm.setCookie(
        DevFeatures.serverURL,
        "first_seen_at=$now; path=/; max-age=31536000",
    )
    // The cookie is flushed to storage now, so the first-seen time survives the process being
    // killed before the cookie store writes it on its own.
    cm.flush()
    return now
}

@Composable
fun HomeScreen(state: HomeState, nav: ShellNav) {
    val context = LocalContext.current
    // Load the battles disk cache once per composition.
    remember { BattlesCache.load(context) }
    // Bumped to re-run the load effect (retry, re-foreground, "Try again").
    var attempt by remember { mutableStateOf(0) }
    LaunchedEffect(state, attempt) {
        ShellImages.preload(context)
        launch { prefetchHomeExtras(context) }

        if (ShellApi.isSignedIn()) launch { loadFollowing(state) }
        // When rows already exist, the screen keeps them and only the preload, the extras and the
        // following refresh run. A retry or re-foreground therefore never clears the cache or
        // refetches the sections.
        if (state.sections.isNotEmpty()) return@LaunchedEffect
        // Fresh fetch: drop any persisted home data first.
        HomeCache.clear(context)
        launch { loadBanners(state) }
        if (state.designers == null) launch { loadDesigners(state) }
        try {
            // The free row loads alongside the sections and leads them.
            val freeDeferred = async { freeStrip(context) }

            // The aggregate home payload; per-section loading is the fallback.
            val home = ShellApi.home()
            if (home != null) {
                // The free row is awaited only after the home payload returns, so both network
                // calls run concurrently. freeStrip catches its own load failure, so a failed free
                // row cannot fail the whole home load.
                val freeRow = freeDeferred.await()
                val rows = if (freeRow != null) listOf(freeRow) + home else home
                preloadThumbs(context, rows)
                state.sections = rows
                ShellHomeRows.rows = rows
                state.error = null
                return@LaunchedEffect
            }

            // Fallback: build the rows from the per-section feeds, dropping faces
            // already shown in an earlier row and rows left with fewer than 3 faces.
            val seen = HashSet<String>()
            // The early rows come first in the concatenation, so when a face appears in several
            // feeds it stays in the earliest row and is filtered out of the later ones.
            val (earlySections, remainingSections) = coroutineScope { loadSections() }
            val sections = (earlySections + remainingSections)
                .map { (slug, rowAndData) ->
                    FaceRowData(rowAndData.first, rowAndData.second.filter { seen.add(it.id) }, GridSource.Feed(slug))
                }
                .filter { it.faces.size >= 3 }
            val freeRow = freeDeferred.await()
            state.sections = listOfNotNull(freeRow) + sections
            ShellHomeRows.rows = state.sections
            preloadThumbs(context, state.sections)
            state.error = null
        } catch (ce: CancellationException) {
            // Cancellation is not an error.
            throw ce
        } catch (e: Exception) {
            // A failure leaves any rows already showing in place. The error panel appears only
            // when nothing has loaded.
            if (state.sections.isEmpty()) state.error = e.message ?: e.toString()
        }
    }

    // The selected filter chip (slug to name); null shows the home feed.
    val selected = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Keyed by the slug so switching chips resets the drill's scroll.
    val selKey = selected.value?.first
    // A new LazyListState is created for each slug, so returning to a chip starts its list at the
    // top.
    val categoryList = remember(selKey) { LazyListState() }
    BackHandler(enabled = selected.value != null) { selected.value = null }

    val headerHeight = with(LocalDensity.current) { shellHeaderHeight.toPx() }
    val wideHome = shellWideWindow()
    // Top reserve for the rows: header plus, on narrow windows, the chips.
    val rowsTopInset = shellHeaderInset + if (wideHome) 0.dp else shellChipsHeight
    // Header rise in px, read from whichever list is showing; none on wide windows.
    val homeRise = remember(wideHome, categoryList, state, headerHeight) {
        { if (wideHome) 0f else (if (selected.value == null) state.list else categoryList).headerRise(headerHeight) }
    }
    // The rise divided by the header height is how far the header has scrolled away, from 0 at
    // rest up to the value that headerRise allows.
    val headerVisibility = remember(homeRise, headerHeight) { { homeRise() / headerHeight } }

    Box(Modifier.fillMaxSize()) {
    val drill = selected.value
    if (drill != null) {
        key(drill.first) {
            CategoryRows(drill.first, nav, rowsTopInset, shellTabBarInset, list = categoryList)
        }
    } else if (state.sections.isEmpty()) {
        // Error panel when loading failed, skeleton while still loading.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            state.error?.let { err ->
                // Retry while the error persists: after 3 s, then with the delay
                // doubling up to 30 s.
                LaunchedEffect(err) {
                    // The first retry comes after a fixed 3 s wait; the doubling starts with the
                    // second.
                    var wait = 3000L
                    delay(wait)
                    while (true) {
                        // Each bump restarts the load effect keyed on attempt. The waits run 3, 6,
                        // 12, 24, 30, 30 s. This loop stops only when the error clears and this
                        // branch leaves composition.
                        attempt++
                        wait = (wait * 2).coerceAtMost(30000)
                        delay(wait)
                    }
                }
                // Also retry whenever the app comes back to the foreground.
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                DisposableEffect(lifecycle) {
                    val obs = LifecycleEventObserver { _, ev ->
                        if (ev == Lifecycle.Event.ON_START) attempt++
                    }
                    lifecycle.addObserver(obs)
                    onDispose { lifecycle.removeObserver(obs) }
                }
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Can't reach WatchMaker", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("Check your connection. We'll keep trying.", modifier = Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp)
                    Box(Modifier.padding(top = 18.dp).clip(CircleShape).background(Color.White).clickable { attempt++ }.padding(horizontal = 22.dp, vertical = 10.dp)) {
                        Text("Try again", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            } ?: HomeSkeleton(state, nav)
        }
    } else {
        // Screens at least 640 dp wide get the two-panel layout.
        val wideTablet = LocalConfiguration.current.screenWidthDp >= 640
        LazyColumn(
            Modifier.fillMaxSize(), state = state.list,
            // The rows start below the floating header and end above the tab bar.
            contentPadding = PaddingValues(top = rowsTopInset, bottom = shellTabBarInset),
        ) {
            item(key = "review") { ReviewGate(nav) }
            item(key = "featured-3d") { Featured3D(nav) }
            // Narrow screens show the free-today card as its own row; wide ones
            // put it in the right panel below.
            if (!wideTablet) item(key = "free-today") { FreeTodayCard(nav) }
            item(key = "banners") { BannerCarousel(state.banners, nav) }
            if (wideTablet) {
                item(key = "panels") {
                    WidePanels(
                        left = { HomeBattlesBanner(nav) },
                        right = {
                            FreeTodayCard(nav)
                            val wfRow = state.sections.firstOrNull { it.wfotw != null }
                            wfRow?.wfotw?.let { WfotwCard(wfRow.faces.first(), it, nav) }
                        },
                    )
                }
            }
            item(key = "colors") { ColorStrip(nav) }
            state.sections.forEachIndexed { i, sec ->
                val d = state.designers
                if (d != null) {
                    val (popular, rising) = d
                    // The designer strips go just before the third and fifth rows. When there are
                    // fewer rows than that, the strip is not shown at all.
                    if (i == 2 && popular.isNotEmpty()) item(key = "designers-popular") { DesignersStrip("Popular Designers", popular, nav) }
                    if (i == 4 && rising.isNotEmpty()) item(key = "designers-rising") { DesignersStrip("Rising Designers", rising, nav) }
                }
                // On wide screens the watch-face-of-the-week row is shown in the right panel.
                if (!wideTablet || sec.wfotw == null) item(key = sec.title) {
                    // faces.first() throws on an empty list. Rows reach this point with at least 3
                    // faces only through the filters in the load effect.
                    sec.wfotw?.let { wf -> WfotwCard(sec.faces.first(), wf, nav) }
                        ?: FaceRow(sec.title, sec.faces, nav, onSeeAll = sec.seeAll?.let { source -> { nav.push(ShellScreen.Grid(sec.title, source)) } }, source = sec.seeAll)
                }
                // Battles banner after the third row (or the last, if fewer);
                // wide screens show it in the left panel instead.
                if (!wideTablet && i == minOf(2, state.sections.size - 1)) {
                    item(key = "battles") { HomeBattlesBanner(nav) }
                }
            }
            if (state.following.isNotEmpty()) {
                item(key = "following") { FaceRow("Following", state.following, nav, onSeeAll = { nav.push(ShellScreen.Following) }) }
            }
        }
    }
    // The floating header and chips as one block, moved up with the list's
    // scroll. On wide windows the chips sit inside the header and there is no rise.
    Column(Modifier.align(Alignment.TopCenter).graphicsLayer { translationY = -homeRise() }) {
    val openSearch = { nav.push(ShellScreen.Search()) }
    val toggleShellFilter: (String, String) -> Unit = { slug, name ->
        selected.value = if (slug == "popular") null else slug to name
    }
    val selectedSlug = selected.value?.first ?: "popular"
    val inlineChips: (@Composable () -> Unit)? =
        if (wideHome) {{ ShellChips(selectedSlug, toggleShellFilter, inHeader = true) }} else null
    ShellHeader(nav = nav, onSearch = openSearch, fade = headerVisibility, inline = inlineChips)
    if (!wideHome) ShellChips(selectedSlug, toggleShellFilter)
    }
    // Tap guard over the status-bar band on narrow windows.
    if (!wideHome) ShellStatusBarTapGuard(Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Loading placeholder: the hero rows, then three shimmering face-row bones.
 */
@Composable
private fun HomeSkeleton(state: HomeState, nav: ShellNav) {
    val pulse = rememberInfiniteTransition(label = "skeleton")
    // Each sweep takes 1.5 s: a 200 ms pause, then 1300 ms of linear motion from 0 to 1.
    val t by pulse.animateFloat(0f, 1f, animationSpec = infiniteRepeatable(tween(1300, delayMillis = 200, easing = LinearEasing)), label = "sweep")
    Column(Modifier.fillMaxSize().padding(top = shellHeaderInset + if (shellWideWindow()) 0.dp else shellChipsHeight)) {
        Featured3D(nav)
        BannerCarousel(state.banners, nav)
        ColorStrip(nav)
        repeat(3) { FaceRowSkeleton(t) }
    }
}

/**
 * The wide home layout: [left] and [right] side by side, each in its own column.
 */
@Composable
private fun WidePanels(left: @Composable () -> Unit, right: @Composable () -> Unit) {
    Layout(
        content = {
            Column(Modifier) { left() }
            Column(Modifier) { right() }
        },
        measurePolicy = remember {
            MeasurePolicy { measurables, constraints ->
                val half = constraints.maxWidth / 2
                val childConstraints = constraints.copy(minWidth = half, maxWidth = half)
                val placeables = measurables.map { it.measure(childConstraints) }
                // maxOf throws on an empty list, but there are always exactly two children here.
                val height = placeables.maxOf { it.height }
                layout(constraints.maxWidth, height) {
                    placeables.forEachIndexed { index, placeable -> placeable.placeRelative(index * half, 0) }
                }
            }
        },
    )
}

/**
 * Enqueues the first six thumbnails of every row into Coil's image loader so
 * they are cached before the rows are shown.
 */
private fun preloadThumbs(context: Context, rows: List<FaceRowData>) {
    val loader = Coil.imageLoader(context)
    // At most 6 per row. With 8 rows, up to 48 requests are enqueued at once.
    rows.flatMap { it.faces.take(6) }.forEach { f ->
        loader.enqueue(ShellImages.thumb(context, f))
    }
}
