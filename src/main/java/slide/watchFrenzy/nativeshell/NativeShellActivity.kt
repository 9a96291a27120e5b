package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import slide.watchFrenzy.ComplicationPermissions
import slide.watchFrenzy.DataRefreshScheduler
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.FCMTokenManager
import slide.watchFrenzy.LegacyMigrator
import slide.watchFrenzy.LocalNotificationReceiver
import slide.watchFrenzy.StoreManager

// Shell root: the tab bar at the root, with pushed screens layered on top. The root tab content
// stays mounted so Home's scroll position and loaded feed survive pushing and popping screens.

// Screens report the layout coordinates of their zoom target here, so a zoom open can settle onto it.
val LocalZoomTarget = staticCompositionLocalOf<(LayoutCoordinates) -> Unit> { {} }

// Tab order — Home, Explore, Drops, Chart, Studio — each with its icon and the native screen key.
private fun tabSpecs(context: android.content.Context): List<TabSpec> {
    val prefs = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
    val seen = prefs.getBoolean(DROPS_SEEN, false)
    return listOf(
        TabSpec(ShellTab("Home", TabIcons.house), null),
        TabSpec(ShellTab("Explore", TabIcons.compass), NATIVE_EXPLORE),
        // The "new content" dot clears once Drops has been opened.
        TabSpec(ShellTab("Drops", TabIcons.circlePlay, !seen), NATIVE_DROPS),
        TabSpec(ShellTab("Charts", TabIcons.chartColumn), NATIVE_CHART),
        TabSpec(ShellTab("Studio", TabIcons.watch), NATIVE_STUDIO),
    )
}

// The tapped tile's rect for a preview screen, when the pending zoom belongs to that face.
private fun zoomOrigin(screen: ShellScreen): Rect? =
    (screen as? ShellScreen.Preview)?.let { preview ->
        ShellZoom.pending?.takeIf { it.first == preview.face.id }?.second
    }

@Composable
fun ShellApp() {
    val sessionOwner = LocalContext.current as? NativeShellActivity
    // Without the activity, the version stays 0, so Home's state is never reset.
    val sessionVersion = sessionOwner?.sessionVersion ?: 0
    // A new session version resets Home's state so its feed reloads.
    val homeState = remember(sessionVersion) { HomeState() }
    val scope = rememberCoroutineScope()
    val stack = remember { mutableStateListOf<StackEntry>() }
    // Measured width backs the drag-to-dismiss math.
    val viewportWidth = remember { mutableFloatStateOf(1f) }
    // Selected tab index, saved across recreation.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val nav = remember {
        ShellNav(
            { screen ->
                // Drop an idle, closed top entry before pushing, so a hidden screen cannot
                // resurface beneath the new one.
                val top = stack.lastOrNull()
                // The isRunning check keeps an entry that is just beginning to animate open from
                // being removed before it moves.
                if (top != null && !top.open && top.progress.value == 0f && !top.progress.isRunning) {
                    stack.remove(top)
                }
                stack.add(StackEntry(screen).also { it.origin = zoomOrigin(screen) })
            },
            // Zoom opens reuse the top entry when it is the same closed screen; otherwise a new
            // entry is added, replacing an idle closed top entry.
            { screen ->
                val top = stack.lastOrNull()
                // A closed top entry for the same screen is reused mid-close. Its reopen then
                // animates up from its current progress and keeps its composed state.
                val entry = if (top != null && !top.open && top.screen == screen) {
                    top
                } else {
                    // Unlike push, this does not check isRunning. A closed top entry at progress 0
                    // is removed even if an animation on it has just started.
                    if (top != null && !top.open && top.progress.value == 0f) {
                        stack.remove(top)
                    }
                    StackEntry(screen).also { stack.add(it) }
                }
                // If no zoom is pending for this screen, the entry keeps any origin it already
                // had. A reused entry therefore still zooms back to its earlier tile.
                entry.origin = zoomOrigin(screen) ?: entry.origin
                entry.open = true
                scope.launch {
                    entry.progress.animateTo(1f, animationSpec = tween(if (entry.origin != null) ZOOM_MS else SLIDE_MS))
                }
            },
        )
    }

    // Animates the entry out and drops it from the stack unless it was reopened meanwhile.
    fun closeEntry(entry: StackEntry) {
        entry.open = false
        scope.launch {
            entry.progress.animateTo(0f, animationSpec = tween(if (entry.origin != null) ZOOM_MS else SLIDE_MS))
            // Removal only happens if the entry was not reopened during the close animation, so a
            // zoom reopen can claim the same entry.
            if (!entry.open) stack.remove(entry)
        }
    }

    // Shell requests from the activity: applied once per request, then consumed.
    LaunchedEffect(sessionOwner?.settingsRequested) {
        if (sessionOwner?.settingsRequested == true) {
            sessionOwner.settingsRequested = false
            nav.push(ShellScreen.Settings)
        }
    }
    LaunchedEffect(sessionOwner?.deviceSelectRequested) {
        if (sessionOwner?.deviceSelectRequested == true) {
            sessionOwner.deviceSelectRequested = false
            nav.push(ShellScreen.DeviceSelect)
        }
    }
    LaunchedEffect(sessionOwner?.followingRequested) {
        if (sessionOwner?.followingRequested == true) {
            sessionOwner.followingRequested = false
            nav.push(ShellScreen.Following)
        }
    }
    LaunchedEffect(sessionOwner?.purchasesRequested) {
        if (sessionOwner?.purchasesRequested == true) {
            sessionOwner.purchasesRequested = false
            nav.push(ShellScreen.Purchases)
        }
    }
    LaunchedEffect(sessionOwner?.accountRequested) {
        if (sessionOwner?.accountRequested == true) {
            sessionOwner.accountRequested = false
            nav.push(ShellScreen.Account)
        }
    }
    // "My Designs" opens the signed-in user's own gallery, or the account screen when signed out.
    LaunchedEffect(sessionOwner?.myDesignsRequested) {
        if (sessionOwner?.myDesignsRequested == true) {
            sessionOwner.myDesignsRequested = false
            val session = ShellSession.current
            if (session != null) nav.push(ShellScreen.User(session.id, session.username))
            else nav.push(ShellScreen.Account)
        }
    }
    LaunchedEffect(sessionOwner?.rewardsRequested) {
        if (sessionOwner?.rewardsRequested == true) {
            sessionOwner.rewardsRequested = false
            nav.push(ShellScreen.Rewards)
        }
    }
    LaunchedEffect(sessionOwner?.helpRequested) {
        if (sessionOwner?.helpRequested == true) {
            sessionOwner.helpRequested = false
            nav.push(ShellScreen.Help)
        }
    }
    LaunchedEffect(sessionOwner?.helpArticleRequested) {
        sessionOwner?.helpArticleRequested?.let { id ->
            sessionOwner.helpArticleRequested = null
            nav.push(ShellScreen.HelpArticle(id))
        }
    }
    // Close every pushed screen when switching tabs, then select the requested tab.
    LaunchedEffect(sessionOwner?.tabRequested) {
        sessionOwner?.tabRequested?.let { index ->
            sessionOwner.tabRequested = null
            // Open screens are closed through closeEntry, so they animate out and are then
            // removed, rather than being dropped at once.
            stack.filter { it.open }.forEach { closeEntry(it) }
            selectedTab.intValue = index
        }
    }
    LaunchedEffect(sessionOwner?.screenRequested) {
        sessionOwner?.screenRequested?.let { screen ->
            sessionOwner.screenRequested = null
            nav.push(screen)
        }
    }
    LaunchedEffect(sessionOwner?.signInRequested) {
        if (sessionOwner?.signInRequested == true) {
            sessionOwner.signInRequested = false
            nav.push(ShellScreen.SignIn())
        }
    }
    // Intent extras open their screens (or the Studio tab) once on first composition.
    val extrasHandled = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // These run once, not again on recreation. Recreation keeps the intent, so a saved
        // flag stops the same screens from being pushed again.
        if (extrasHandled.value) return@LaunchedEffect
        extrasHandled.value = true
        if (sessionOwner?.intent?.getBooleanExtra("wm_shell_search", false) == true) {
            nav.push(ShellScreen.Search())
        }
        if (sessionOwner?.intent?.getBooleanExtra("wm_shell_signin", false) == true) {
            nav.push(ShellScreen.SignIn())
        }
        if (sessionOwner?.intent?.getBooleanExtra("wm_shell_settings", false) == true) {
            nav.push(ShellScreen.Settings)
        }
        sessionOwner?.intent?.getStringExtra("wm_shell_user")?.let {
            nav.push(ShellScreen.User(it))
        }
        if (sessionOwner?.intent?.hasExtra("wm_studio_open") == true) {
            // Index 4 is Studio in the order built by tabSpecs.
            selectedTab.intValue = 4
        }
        if (sessionOwner?.intent?.getBooleanExtra("wm_shell_battles", false) == true) {
            nav.push(ShellScreen.Battles)
        }
    }
    val videoGate = remember { VideoGate() }
    LaunchedEffect(videoGate) { videoGate.watchIdle() }
    CompositionLocalProvider(LocalVideoGate provides videoGate) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { viewportWidth.floatValue = it.width.toFloat().coerceAtLeast(1f) }
            .nestedScroll(videoGate.connection),
    ) {
        // Root tab content stays mounted; it slides back a quarter width under a slide push
        // (not under a zoom) and hides once the bottom screen fully covers it.
        Box(Modifier.fillMaxSize().graphicsLayer {
            val down = stack.firstOrNull()
            val p = down?.progress?.value ?: 0f
            // A zoom push on the bottom entry leaves the root in place. A slide push shifts the
            // root left up to a quarter of its width.
            translationX = if (down?.origin != null) 0f else -size.width / 4f * p
            // The root is hidden only once the bottom screen is fully open, so nothing under an
            // opaque screen gets drawn.
            alpha = if (p < 1f) 1f else 0f
        }) {
            // Tab videos play only while no pushed screen has settled above.
            CompositionLocalProvider(LocalVideoVisible provides stack.none { it.settled }) {
                Tabs(homeState, nav, selectedTab.intValue) { selectedTab.intValue = it }
            }
        }

        stack.forEachIndexed { index, entry ->
            val parent = stack.getOrNull(index + 1)
            // Keyed by the entry, not the index, so each screen keeps its state when the stack shifts.
            key(entry) {
            val dragState = rememberDraggableState { delta ->
                scope.launch {
                    // A drag to the right (positive delta) lowers progress by the dragged fraction
                    // of the width. For example, 108 px on a 1080 px viewport lowers it by 0.1.
                    // The result is clamped to 0..1.
                    entry.progress.snapTo((entry.progress.value - delta / viewportWidth.floatValue).coerceIn(0f, 1f))
                }
            }
            val interaction = remember { MutableInteractionSource() }
            // Drag-to-dismiss only on the topmost open screen, and never in the studio editor.
            val gestureEnabled = entry.open &&
                (parent == null || !parent.open) &&
                entry.screen !is ShellScreen.StudioEditor
            // Videos in this screen play only while no screen above it has settled.
            CompositionLocalProvider(LocalVideoVisible provides ((index + 1) until stack.size).none { stack[it].settled }) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        val p = entry.progress.value
                        // Parallax from a slide-pushed screen above; a zoomed one leaves this in place.
                        val pp = if (parent?.origin == null) parent?.progress?.value ?: 0f else 0f
                        // An entry is hidden when it is closed, or when the entry directly above
                        // it is fully open. Only the top fully covering screen and the one it is
                        // animating over get drawn.
                        alpha = if (p <= 0f || (parent?.progress?.value ?: 0f) >= 1f) 0f else 1f
                        val origin = entry.origin
                        if (origin == null) {
                            // Plain slide in from the right edge.
                            translationX = size.width * (1f - p) - size.width / 4f * pp
                        } else {
                            // Zoom from the tapped tile: scale and move from the origin rect onto
                            // the target rect, clipped to a rounded rect that grows to full size.
                            val fullW = size.width
                            val fullH = size.height
                            // Fallback open rect until the screen reports its zoom target.
                            val target = entry.target ?: run {
                                // The fallback rect is a centred square 70% of the width wide,
                                // starting 10% down the screen. It is used until LocalZoomTarget
                                // reports a rect.
                                val top = fullH * 0.1f
                                Rect(fullW * 0.15f, top, fullW * 0.85f, top + fullW * 0.7f)
                            }
                            // Starting scale maps the target rect onto the origin tile, so at p =
                            // 0 the target sits exactly on the tapped tile. A 100 px tile and a
                            // 700 px target give about 0.143. The floor of 0.05 bounds the scale
                            // when the origin is tiny.
                            val openingScale = (origin.width / target.width).coerceIn(0.05f, 1f)
                            val currentScale = openingScale + (1f - openingScale) * p
                            // Scaling pivots on the target's centre, so the translation below
                            // moves only that centre. The centre offset shrinks to zero as p
                            // reaches 1.
                            transformOrigin = TransformOrigin(target.center.x / fullW, target.center.y / fullH)
                            scaleX = currentScale
                            scaleY = currentScale
                            val rest = 1f - p
                            // The same quarter-width parallax as a slide entry applies here when a
                            // slide-pushed screen sits above.
                            translationX = (origin.center.x - target.center.x) * rest - size.width / 4f * pp
                            translationY = (origin.center.y - target.center.y) * rest
                            // The clip rect grows from the target rect at p = 0 to the full screen
                            // at p = 1. For example, a target left of 60 px gives cl = 30 px at p
                            // = 0.5.
                            val cl = target.left * rest
                            val ct = target.top * rest
                            val cr = target.right + (fullW - target.right) * p
                            val cb = target.bottom + (fullH - target.bottom) * p
                            // Corner radius starts at half the target width, so a closed card is
                            // fully rounded, and reaches zero when open. The 28 dp term peaks at p
                            // = 0.5 (7 dp) and adds an extra rounded bulge mid-animation.
                            val radiusPx = target.width / 2f * rest + density * 28f * p * rest
                            shape = object : Shape {
                                override fun createOutline(
                                    size: Size,
                                    layoutDirection: LayoutDirection,
                                    density: Density,
                                ): Outline = Outline.Rounded(RoundRect(cl, ct, cr, cb, CornerRadius(radiusPx)))
                            }
                            // Clipping is dropped once fully open, so the settled screen is not
                            // cut by the outline.
                            clip = p < 1f
                        }
                        // Fully closed entries are moved far off-screen.
                        if (p <= 0f) translationX += 100_000f
                    }
                    .onGloballyPositioned { entry.coords = it }
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        enabled = gestureEnabled,
                        onDragStopped = { velocity ->
                            if (velocity > 0f) closeEntry(entry)
                            else entry.progress.animateTo(1f, animationSpec = tween(SLIDE_MS))
                        },
                    )
                    .clickable(interactionSource = interaction, indication = null, onClick = {}),
            ) {
                when (val screen = entry.screen) {
                    // Preview records the rect its content reports as the zoom target.
                    is ShellScreen.Preview -> CompositionLocalProvider(LocalZoomTarget provides { c ->
                        entry.coords?.let { own ->
                            if (own.isAttached && c.isAttached) entry.target = own.localBoundingBoxOf(c, clipBounds = false)
                        }
                    }) {
                        FacePreviewScreen(
                            screen.face,
                            entry.open,
                            entry.settled,
                            nav,
                            entry.origin != null,
                            screen.list,
                            screen.source,
                            { entry.origin = null },
                            { closeEntry(entry) },
                        )
                    }
                    is ShellScreen.Category -> CategoryScreen(screen.slug, screen.name, nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.Grid -> GridScreen(screen.title, screen.source, nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.Search -> SearchScreen(nav, entry.open, screen.color, screen.query, screen.feature) { closeEntry(entry) }
                    is ShellScreen.User -> UserScreen(
                        screen.userId, screen.name, nav,
                        // Active only while no open screen rests above it.
                        entry.open && (parent == null || !parent.open),
                    ) { closeEntry(entry) }
                    is ShellScreen.SignIn -> SignInScreen(screen.signUp, entry.open) { closeEntry(entry) }
                    ShellScreen.Battles -> BattlesScreen(nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.BattleRound -> BattleRoundScreen(screen.round, nav, entry.open) { closeEntry(entry) }
                    ShellScreen.BattlesLeaderboard -> BattlesLeaderboardScreen(nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.NewDrop -> NewDropScreen(screen.media, nav, entry.open) { closeEntry(entry) }
                    ShellScreen.Notifications -> NotificationsScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.Settings -> SettingsScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.DeviceSelect -> DeviceSelectScreen(entry.open) { closeEntry(entry) }
                    ShellScreen.Following -> FollowingScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.Purchases -> PurchasesScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.Account -> AccountScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.EditProfile -> EditProfileScreen(entry.open) { closeEntry(entry) }
                    ShellScreen.NotificationPrefs -> NotificationPrefsScreen(entry.open) { closeEntry(entry) }
                    ShellScreen.Help -> HelpScreen(nav, entry.open) { closeEntry(entry) }
                    ShellScreen.Rewards -> RewardsScreen(entry.open) { closeEntry(entry) }
                    is ShellScreen.HelpArticle -> HelpArticleScreen(screen.id, nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.StudioEditor -> StudioEditorScreen(screen.draft, nav, entry.open) { closeEntry(entry) }
                    ShellScreen.StudioNew -> StudioNewDesignScreen(nav, entry.open) { closeEntry(entry) }
                    is ShellScreen.LocalWatch -> LocalWatchScreen(screen, entry.open, entry.settled) { closeEntry(entry) }
                }
            }
            }
            }
        }

        // Shell-level overlays: drawer, ad gate and paywall.
        sessionOwner?.let { activity ->
            if (activity.menuOpen) ShellDrawer(activity) { activity.menuOpen = false }
            activity.adGate?.let { AdGateSheet(activity, it) }
            activity.paywall?.let { paywall ->
                PaywallScreen(activity, paywall.face) { activity.paywall = null }
            }
        }
    }
    }
}


@Composable
private fun Tabs(state: HomeState, nav: ShellNav, selected: Int, onSelect: (Int) -> Unit) {
    val chart = remember { ChartState() }
    val activity = LocalContext.current as? NativeShellActivity
    // Chart deep link: jump to the hub the link named and select the Charts tab.
    LaunchedEffect(Unit) {
        activity?.intent?.getStringExtra("wm_chart_hub")?.let { hub ->
            activity.intent.removeExtra("wm_chart_hub")
            chart.hub = hub
            // Index 3 is Charts in the order built by tabSpecs.
            onSelect(3)
        }
    }
    val explore = remember { ExploreState() }
    val drops = remember { DropsState() }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE) }
    var dropsSeen by remember { mutableStateOf(prefs.getBoolean(DROPS_SEEN, false)) }
    // Rebuilt when dropsSeen flips, so the Drops dot reads the newly stored preference.
    val tabs = remember(dropsSeen) { tabSpecs(context) }
    fun selectTab(index: Int) {
        onSelect(index)
        // Viewing the Drops feed clears its indicator dot.
        if (tabs[index].webPath == NATIVE_DROPS && !dropsSeen) {
            dropsSeen = true
            prefs.edit().putBoolean(DROPS_SEEN, true).apply()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val spec = tabs[selected]
        when {
            spec.webPath == null -> HomeScreen(state, nav)
            spec.webPath == NATIVE_CHART -> ChartScreen(chart, nav)
            spec.webPath == NATIVE_EXPLORE -> ExploreScreen(explore, nav)
            spec.webPath == NATIVE_STUDIO -> StudioScreen(nav)
            spec.webPath == NATIVE_DROPS -> DropsScreen(drops, nav)
            else -> Box(Modifier.fillMaxSize().statusBarsPadding()) { WebTab(spec.webPath) }
        }
        // Bottom scrim under the floating tab bar.
        ShellBottomScrim(Modifier.align(Alignment.BottomCenter))
        ShellTabBar(
            tabs.map { it.tab }, selected, ::selectTab,
            Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun WebTab(path: String) {
    // Full-screen WebView for tabs without a native screen.
    val context = LocalContext.current
    // A new WebView is created only when the path changes. Recomposition reuses the existing one
    // and its loaded page.
    val webView = remember(path) {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient() // keep navigation inside the app
            loadUrl(DevFeatures.serverURL + path)
        }
    }
    // While shown, it is the foregrounded WebView that data publishing nudges.
    DisposableEffect(webView) {
        WebTabView.foregrounded = webView
        onDispose { if (WebTabView.foregrounded === webView) WebTabView.foregrounded = null }
    }
    // Back goes through the WebView history while pages remain.
    BackHandler(enabled = webView.canGoBack()) { webView.goBack() }
    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
}

private const val PREFS = "nativeshell"
private const val DROPS_SEEN = "drops_seen"
private const val NATIVE_CHART = "native:chart"
private const val NATIVE_EXPLORE = "native:explore"
private const val NATIVE_STUDIO = "native:studio"
private const val NATIVE_DROPS = "native:drops"
// Slide and zoom animation durations in milliseconds.
private const val SLIDE_MS = 320
private const val ZOOM_MS = 380

/**
 * The app's start: hosts [ShellApp]. Its request flags are Compose state that the shell's
 * LaunchedEffects key on; other parts set them to open a screen, a tab, the drawer or a sheet.
 */
class NativeShellActivity : AppCompatActivity() {
    var sessionVersion by mutableIntStateOf(0)
        @JvmName("sessionVersionSet") set
    var settingsRequested by mutableStateOf(false)
        @JvmName("settingsRequestedSet") set
    var deviceSelectRequested by mutableStateOf(false)
        @JvmName("deviceSelectRequestedSet") set
    var followingRequested by mutableStateOf(false)
        @JvmName("followingRequestedSet") set
    var purchasesRequested by mutableStateOf(false)
        @JvmName("purchasesRequestedSet") set
    var accountRequested by mutableStateOf(false)
        @JvmName("accountRequestedSet") set
    var myDesignsRequested by mutableStateOf(false)
        @JvmName("myDesignsRequestedSet") set
    var rewardsRequested by mutableStateOf(false)
        @JvmName("rewardsRequestedSet") set
    var helpRequested by mutableStateOf(false)
        @JvmName("helpRequestedSet") set
    var helpArticleRequested by mutableStateOf<String?>(null)
        @JvmName("helpArticleRequestedSet") set
    var tabRequested by mutableStateOf<Int?>(null)
        @JvmName("tabRequestedSet") set
    var screenRequested by mutableStateOf<ShellScreen?>(null)
        @JvmName("screenRequestedSet") set
    var signInRequested by mutableStateOf(false)
        @JvmName("signInRequestedSet") set
    var menuOpen by mutableStateOf(false)
        @JvmName("menuOpenSet") set
    var adGate by mutableStateOf<AdGateRequest?>(null)
        @JvmName("adGateSet") set
    var paywall by mutableStateOf<PaywallRequest?>(null)
        @JvmName("paywallSet") set
    /** The face just sent to the watch, shown by [SentToWatch] until it finishes. */
    private var sentFace by mutableStateOf<Face?>(null)

    fun setSettingsRequested(v: Boolean) { settingsRequested = v }
    fun setDeviceSelectRequested(v: Boolean) { deviceSelectRequested = v }
    fun setFollowingRequested(v: Boolean) { followingRequested = v }
    fun setPurchasesRequested(v: Boolean) { purchasesRequested = v }
    fun setAccountRequested(v: Boolean) { accountRequested = v }
    fun setMyDesignsRequested(v: Boolean) { myDesignsRequested = v }
    fun setRewardsRequested(v: Boolean) { rewardsRequested = v }
    fun setHelpRequested(v: Boolean) { helpRequested = v }
    fun setHelpArticleRequested(v: String?) { helpArticleRequested = v }
    fun setTabRequested(v: Int?) { tabRequested = v }
    fun setScreenRequested(v: ShellScreen?) { screenRequested = v }
    fun setSignInRequested(v: Boolean) { signInRequested = v }
    fun setMenuOpen(v: Boolean) { menuOpen = v }
    fun setAdGate(v: AdGateRequest?) { adGate = v }
    fun setPaywall(v: PaywallRequest?) { paywall = v }
    fun setSent(face: Face) { sentFace = face }

    lateinit var store: StoreManager
    lateinit var permissions: ComplicationPermissions
    val sendingOverlay = SendingOverlay()
    private val permissionsAsked = HashSet<String>()

    /** Asks for each of the face data permissions at most once while this activity lives. */
    fun requestComplicationPermissionsOnce(location: Boolean, calendar: Boolean) {
        val askLocation = location && permissionsAsked.add("location")
        val askCalendar = calendar && permissionsAsked.add("calendar")
        if (askLocation || askCalendar) permissions.request(askLocation, askCalendar)
    }

    companion object {
        private var running: WeakReference<NativeShellActivity>? = null

        /** The activity while it exists, for parts that need the app's screen. */
        fun instance(): NativeShellActivity? = running?.get()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = WeakReference(this)
        ShellSession.init(this)
        // Registers its result launcher, which must happen before the activity starts.
        permissions = ComplicationPermissions(this)
        store = StoreManager(this).also { it.connect() }
        setContent {
            // A fresh start shows the splash, then the first run's onboarding until it ends, then the shell.
            var splash by remember { mutableStateOf(savedInstanceState == null) }
            var onboarding by remember { mutableStateOf(!DevFeatures.skipOnboarding && Onboarding.needed(this)) }
            // The onboarding asks for notifications here, where the answer still finds it; a grant schedules them.
            val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                if (it) LocalNotificationReceiver.schedule(this, DevFeatures.testNotifications)
            }
            Box(Modifier.fillMaxSize()) {
                when {
                    splash -> ShellSplash { splash = false }
                    onboarding -> OnboardingScreen(this@NativeShellActivity, notifications) { onboarding = false }
                    else -> ShellApp()
                }
                sendingOverlay.Content()
                sentFace?.let { SentToWatch(it) { sentFace = null } }
            }
        }
        LegacyImport.start(this)
        // A web sign-in or sign-out since the last start changes the session: the shell reloads.
        lifecycleScope.launch { if (adoptWebSession(this@NativeShellActivity)) sessionVersion++ }
        ShellLinks.handle(this, intent)
        DataRefreshScheduler.scheduleAll(applicationContext)
        FCMTokenManager.start(applicationContext)
        lifecycleScope.launch(Dispatchers.IO) { LegacyMigrator.migrateIfNeeded(applicationContext) }
    }

    override fun onDestroy() {
        if (running?.get() === this) running = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        ShellLinks.handle(this, intent)
    }
}

/** The dimmed screen shown while a face is sent, ringing the face's on-screen circle when known. */
class SendingOverlay {
    private var visible by mutableStateOf(false)
    private var circle by mutableStateOf<Triple<Float, Float, Float>?>(null)

    fun setWatchCircle(x: Float, y: Float, r: Float) { circle = Triple(x, y, r) }
    fun show() { visible = true }
    fun hide() { visible = false; circle = null }

    @Composable
    fun Content() {
        if (!visible) return
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(
            interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {},
        )) {
            val ring = circle
            if (ring == null) ShellSpinner(Modifier.align(Alignment.Center).size(48.dp), color = ShellAccent)
            else {
                val (x, y, r) = ring
                val side = with(LocalDensity.current) { (r * 2).toDp() }
                Canvas(Modifier.offset { IntOffset((x - r).toInt(), (y - r).toInt()) }.size(side)) {
                    drawCircle(ShellAccent, radius = r, style = Stroke(width = 4.dp.toPx()))
                }
            }
        }
    }
}
