package slide.watchFrenzy.nativeshell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Orange accent used for the active tab. */
val ShellAccent = Color(0xFFFB923C)

/** Height of the header's content, not counting the status bar. */
val shellHeaderHeight = 68.dp

private val TAB_HEIGHT = 52.dp

/**
 * How far the tab bar reaches above the bottom edge: the navigation-bar inset plus 88dp.
 */
val shellTabBarInset: Dp
    /**
     * Screens pad their content by this so the last item can scroll clear of the floating tab bar.
     */
    @Composable get() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 88.dp

/**
 * How far the translucent header covers the top of the screen:
 * status-bar inset + the header's own content height.
 */
val shellHeaderInset: Dp
    /**
     * Screens pad their content by this so the first item starts below the header rather than
     * behind it.
     */
    @Composable get() = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + shellHeaderHeight

/**
 * Top rubber-band progress in [0, max]: follows the first item's scroll offset while it is the first
 * visible item, 0 when nothing is laid out, and [max] once the first item has scrolled away.
 */
fun LazyListState.headerRise(max: Float): Float {
    // Before the first layout, or with no items, nothing is visible, so the header counts as not
    // risen at all.
    val first = layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0f
    // The offset of the first item goes negative as it scrolls up, so negating it gives the
    // distance scrolled. Example: an offset of -30 with max 48 gives 30, and any later first index
    // gives the full 48.
    return if (first.index != 0) max else (-first.offset).toFloat().coerceIn(0f, max)
}

/**
 * A strip over the status bar with an empty pointer-input handler.
 */
@Composable
fun ShellStatusBarTapGuard(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars) // the status-bar band
            .pointerInput(Unit) {},
    )
}

/**
 * Native header: a dark band with a hamburger (opens the nav drawer unless [onMenu] is given),
 * the "WATCHMAKER" wordmark or the [inline] content, a notifications bell when signed in, and a
 * search button. The status-bar inset is filled by the band.
 *
 * [fade] is read during layer drawing: the header content eases to transparent as it rises to 1.
 */
@Composable
fun ShellHeader(
    modifier: Modifier = Modifier,
    onMenu: (() -> Unit)? = null,
    nav: ShellNav? = null,
    onSearch: () -> Unit = {},
    fade: () -> Float = { 0f },
    inline: (@Composable () -> Unit)? = null,
) {
    // Reading `fade()` inside the graphics layer keeps the change out of recomposition.
    val vis: GraphicsLayerScope.() -> Unit = remember(fade) { { alpha = 1f - fade() } }
    // The cast is safe-cast, so a preview or other host context yields null rather than throwing.
    val activity = LocalContext.current as? NativeShellActivity
    // With no [onMenu] and a context that isn't a NativeShellActivity, the button's click does
    // nothing.
    val openMenu = onMenu ?: remember<() -> Unit>(activity) { { activity?.setMenuOpen(true) } }
    Column(
        modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.9f))
            .statusBarsPadding(), // the band extends behind the status bar, its content sits below it
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp) // the content band; the 4dp rule sits below it
                .graphicsLayer(vis)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ShellMenuButton(onClick = openMenu) // hamburger — opens the MenuDrawer
            Spacer(Modifier.width(8.dp))
            // Screens may substitute their own content for the brand wordmark.
            if (inline != null) {
                Box(Modifier.weight(1f)) { inline() }
            } else {
                Text(
                    "WATCHMAKER",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.1.em,
                )
            }
            // The bell needs [nav] to act, so without one it is hidden even for a signed-in user.
            if (nav != null && ShellApi.isSignedIn()) {
                // Only for a signed-in user.
                NotificationBell(nav)
            }
            Icon(
                ShellIcons.search, "Search",
                modifier = Modifier.clip(CircleShape).clickable(onClick = onSearch).padding(10.dp).size(20.dp),
                tint = Color.White.copy(alpha = 0.7f),
            )
        }
        // A thin dark rule below the brand bar, fading along with it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .graphicsLayer(vis)
                .background(Color(0xFF0E0B0C)),
        )
    }
}

/** The hamburger button: three short rounded bars in a 40dp circle. */
@Composable
private fun ShellMenuButton(onClick: () -> Unit) {
    // This is 2dp. Three bars with two 5dp gaps make a 16dp stack, centred in the 40dp circle.
    val bar = Dp(2f)
    Column(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick)
            .semantics { contentDescription = "Menu" },
        verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        repeat(3) {
            Box(Modifier.size(22.dp, bar).clip(RoundedCornerShape(1.dp)).background(Color.White))
        }
    }
}

/**
 * True when the window is roomy enough for the wide multi-pane layout (tablet/landscape):
 * `width >= 600 && height >= 480`. Below it, screens stay single-column + drawer (phone).
 */
@Composable
fun shellWideWindow(): Boolean {
    val cfg = LocalConfiguration.current
    // Both dimensions must pass, so a phone in landscape that is wide but shorter than 480dp stays
    // single-column.
    return cfg.screenWidthDp >= 600 && cfg.screenHeightDp >= 480
}

/** The unread badge on a tab icon — a tiny red dot with a dark knockout ring. */
@Composable
private fun ShellTabBadge(modifier: Modifier = Modifier) {
    // The border is drawn first and the 2dp padding insets the red fill, which leaves the dark
    // ring around the dot.
    Box(
        modifier.offset(x = 3.dp, y = (-2).dp).size(10.dp)
            .border(2.dp, Color(0xFF141416), CircleShape)
            .padding(2.dp).clip(CircleShape).background(Color(0xFFEF4444)),
    )
}

@Composable
fun ShellTabBar(
    tabs: List<ShellTab>,
    selected: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = rememberHaptics()
    // BoxWithConstraints supplies maxWidth, which the tab width is derived from.
    BoxWithConstraints(
        modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Each tab gets an equal share of the width left after 24dp of side margin and 12dp for
        // the pill's own padding and border, capped at 86dp. Example: 360dp wide with 5 tabs gives
        // (360 - 36) / 5 = 64.8dp each. An empty tab list divides by zero here.
        val tabWidth = minOf(86.dp, (maxWidth - 24.dp - 12.dp) / tabs.size)
        // The highlight slides between slots by x offset, so its target is the selected index
        // times the uniform tab width. Example: index 2 at 64.8dp gives 129.6dp.
        val indicatorX by animateDpAsState(
            targetValue = tabWidth * selected,
            animationSpec = spring(
                dampingRatio = 0.72f,
                stiffness = 400f,
            ),
            label = "tab",
        )

        // The floating pill: a dark translucent fill, a faint top-down gradient and a thin light border.
        Box(
            modifier = Modifier
                .shadow(18.dp, RoundedCornerShape(30.dp), clip = false)
                .clip(RoundedCornerShape(30.dp))
                .background(Color(0xF2141416))
                .background(
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.01f)),
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(30.dp))
                .padding(4.dp),
        ) {
            // Active-tab highlight — a pill resting at the active slot, not a ripple.
            Box(
                Modifier.offset(x = indicatorX).width(tabWidth).height(TAB_HEIGHT)
                    .clip(RoundedCornerShape(26.dp)).background(Color.White.copy(alpha = 0.12f)),
            )
            // The Row comes after the highlight in the Box, so the highlight draws beneath the
            // buttons.
            Row {
                tabs.forEachIndexed { index, tab ->
                    ShellTabButton(
                        tab,
                        tabWidth,
                        selected = index == selected,
                        onClick = {
                            if (index != selected) haptics.tick()
                            onPick(index)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ShellTabButton(tab: ShellTab, width: Dp, selected: Boolean, onClick: () -> Unit) {
    // The icon and label share this animated tint, so both cross-fade together.
    val tint by animateColorAsState(
        if (selected) ShellAccent else Color.White.copy(alpha = 0.72f),
        label = "tint",
    )
    // The bounce: spring-overshoot the active tab's icon, upward (1f→1.12f→settle).
    val lift by animateFloatAsState(
        targetValue = if (selected) 1.12f else 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 1500f,
        ),
        label = "lift",
    )
    val source = remember { MutableInteractionSource() }
    // The clip comes before clickable so that the touch ripple area is rounded. Width and height
    // come after, sizing the same box as the highlight.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .width(width)
            .height(TAB_HEIGHT)
            .padding(top = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Box {
            Icon(tab.icon, tab.label, modifier = Modifier.size(24.dp).scale(lift), tint = tint)
            if (tab.badge) { // unread dot, top-right of the icon
                // Aligned to the icon's top-end corner and then nudged out by the badge's own
                // offset.
                ShellTabBadge(modifier = Modifier.align(Alignment.TopEnd))
            }
        }
        Text(
            tab.label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * A scrim behind the translucent tab bar so scrolled content fades out before reaching it:
 * the navigation-bar inset plus [extra] tall, fading from transparent to black.
 */
@Composable
fun ShellBottomScrim(modifier: Modifier = Modifier, extra: Dp = 72.dp) {
    // The scrim's height tracks the navigation-bar inset, so it always reaches the bottom edge
    // under the tab bar.
    val inset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(
        modifier
            .fillMaxWidth()
            .height(inset + extra)
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to Color.Black.copy(alpha = 0.75f),
                    1f to Color.Black,
                ),
            ),
    )
}
