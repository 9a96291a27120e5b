/*
 * Draws a side drawer that slides in from the left over a dimming scrim and offers account,
 * watch-selection, help, store and other-app entries. A single Animatable offset drives both the
 * panel's translation and the scrim's alpha. Device name and id come from WebView cookies for the
 * server URL, and the user comes from the shell session on an IO thread. Most entries call
 * close(), which animates the panel out and then invokes onClose. They then either raise a request
 * flag on the activity or start an outside activity, without waiting for the animation. cookieMap
 * parses the raw cookie header into name-value pairs for the drawer's lookups.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import slide.watchFrenzy.DevFeatures

private val DrawerBg = Color(0xFF111118)
/**
 * Shared by every MenuItem icon and label; Rule is the colour of the one-pixel dividers and the
 * selector border.
 */
private val ItemText = Color.White.copy(alpha = 0.7f)
private val Rule = Color.White.copy(alpha = 0.1f)

/**
 * onClose is reached only at the end of the slide-out animation, so the host is told after the
 * panel has left the screen, not when an item is tapped.
 */
@Composable
fun ShellDrawer(activity: NativeShellActivity, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerWidth = 288.dp
    val widthPx = with(LocalDensity.current) { drawerWidth.toPx() }
    // Starts one full panel width to the left, so the first frame is off-screen; at 288dp and
    // density 3 that is -864px.
    val offsetX = remember { Animatable(-widthPx) }
    var user by remember { mutableStateOf<MenuUser?>(null) }
    // Read once when the drawer enters composition, so cookie changes while it is open are not
    // picked up.
    val cookies = remember { cookieMap() }
    // The cookie value is percent-decoded, and a blank result becomes null; the watch selector
    // then shows its prompt texts instead of a name.
    val deviceName = cookies["device_name"]
        ?.let { android.net.Uri.decode(it) }
        ?.takeIf { it.isNotBlank() }
    // A blank id becomes null, which sends the selector image to its generic fallback file.
    val deviceId = cookies["device_id"]?.takeIf { it.isNotBlank() }
    val hasVIP = activity.store.hasVIP

    // Each call launches a new slide-out. animateTo cancels an animation already running on the
    // same Animatable, so after repeated taps only the last launch gets past it and calls onClose.
    // Callers go on with their own action at once rather than joining the Job.
    fun close(): Job = scope.launch {
        offsetX.animateTo(-widthPx, tween(250))
        onClose()
    }

    // Starts the close animation, then hands the URL to ShellInstaller right away.
    fun openWeb(url: String) { close(); ShellInstaller.openInMainApp(context, url) }
    fun openBrowser(url: String) { close(); context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    // If startActivity throws for the market: scheme, the same package is opened as a Play Store
    // web page; that second start has no catch of its own.
    fun openStore(packageId: String) {
        close()
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId")))
        } catch (_: Exception) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageId")))
        }
    }

    // While the drawer is composed, the back key closes it with the same animation instead of
    // going back in the activity.
    BackHandler { close() }
    // Two separate keyed-on-Unit effects, so the slide-in and the user load run side by side, and
    // neither restarts on recomposition.
    LaunchedEffect(Unit) { offsetX.animateTo(0f, tween(300)) }
    // user stays null until this returns, so the Sign In row shows first and is swapped for the
    // account block once a session is found.
    LaunchedEffect(Unit) { user = withContext(Dispatchers.IO) { loadUser() } }

    // Maps the offset to alpha from 0 to 0.5: fully hidden (-864/864 = -1) gives 0, open (0) gives
    // 0.5, and halfway (-432) gives 0.25.
    val scrimAlpha = ((offsetX.value / widthPx) + 1f) * 0.5f

    // The scrim is drawn first and closes on tap. The panel on top has an empty clickable without
    // ripple so taps on it do not fall through to the scrim.
    Box(modifier = Modifier.fillMaxSize()) {
        // Scrim
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { close() }
        )

        // Panel
        Column(
            modifier = Modifier
                .width(drawerWidth)
                .fillMaxHeight()
                .graphicsLayer { translationX = offsetX.value }
                .background(DrawerBg)
                .border(1.dp, Color.White.copy(alpha = 0.2f), RectangleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { /* swallow */ }
        ) {
            // Header: logo and close button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the logo whatever width the close button leaves, and the 7.72
                // aspect ratio derives its height from that width.
                AsyncImage(
                    model = "${DevFeatures.serverURL}/images/icon_logo.png",
                    contentDescription = "WatchMaker",
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(7.72f),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.width(12.dp))
                Icon(
                    ShellIcons.close,
                    contentDescription = "Close",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { close() }
                        .padding(8.dp)
                        .size(20.dp),
                    tint = Color.White
                )
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Rule))

            // Weight makes this scrolling column fill the height below the header; the
            // navigation-bar and bottom padding keep the last rows reachable above the system bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 32.dp)
            ) {
                // Watch selector
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0x33A855F7), Color(0x263B82F6), Color(0x3306B6D4))
                            )
                        )
                        .border(1.dp, Rule, RoundedCornerShape(12.dp))
                        .clickable {
                            close()
                            // The flag is set while the panel is still animating out, so the
                            // activity can react before onClose runs.
                            activity.setDeviceSelectRequested(true)
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no device_id cookie, the fixed fallback id is used as the image name.
                    AsyncImage(
                        model = "${DevFeatures.serverURL}/devices/${deviceId ?: "wear_os_smartwatch"}.jpg",
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The small caption and the bold line both switch on deviceName alone;
                        // deviceId does not affect them.
                        Text(
                            text = if (deviceName != null) "Your Watch" else "Tap to select your watch",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                        Text(
                            text = deviceName ?: "Select your watch",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Icon(
                        ShellIcons.chevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White.copy(alpha = 0.4f)
                    )
                }

                // Account block
                Column(modifier = Modifier.padding(vertical = 16.dp)) {
                    // Copied into a local val so the null check smart-casts; user is a delegated
                    // var and cannot be smart-cast itself.
                    val currentUser = user
                    if (currentUser != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    close()
                                    activity.setMyDesignsRequested(true)
                                }
                                .padding(horizontal = 24.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF7C3AED)),
                                contentAlignment = Alignment.Center
                            ) {
                                // An empty username gives an empty initial and a plain circle.
                                // Locale.ROOT keeps the upper-casing the same whatever the device
                                // language.
                                Text(
                                    text = currentUser.username.take(1).uppercase(Locale.ROOT),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = currentUser.username,
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                    // hasVIP comes from the activity's store, not from the
                                    // session, so the badge does not depend on which user loaded.
                                    if (hasVIP) {
                                        Spacer(Modifier.width(8.dp))
                                        Badge("VIP")
                                    }
                                }
                                // The email line is left out when blank, so the name is centred
                                // alone beside the avatar.
                                if (currentUser.email.isNotBlank()) {
                                    Text(
                                        text = currentUser.email,
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Rule))
                        MenuItem(ShellIcons.following, "Following") { close(); activity.setFollowingRequested(true) }
                        MenuItem(ShellIcons.document, "Manage Account") { close(); activity.setAccountRequested(true) }
                        // Closes the drawer, then signs out through AccountApi with the activity.
                        MenuItem(ShellIcons.logOut, "Sign Out") { close(); AccountApi.signOut(activity) }
                    } else {
                        // With no user the Sign In row still carries the VIP badge when the store
                        // reports VIP.
                        MenuItem(ShellIcons.logIn, "Sign In", if (hasVIP) "VIP" else null) { close(); activity.setSignInRequested(true) }
                    }
                }

                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Rule))

                Column(modifier = Modifier.padding(top = 16.dp)) {
                    MenuItem(ShellIcons.help, "Help & Support") { close(); activity.setHelpRequested(true) }
                    MenuItem(ShellIcons.dollar, "Creator Rewards") { close(); activity.setRewardsRequested(true) }
                    // Opens the community page through InAppBrowser rather than the main app.
                    MenuItem(ShellIcons.users, "Community Forum") { close(); InAppBrowser.open(context, "https://community.dialhub.example") }
                    MenuItem(ShellIcons.bag, "My Purchases") { close(); activity.setPurchasesRequested(true) }
                    MenuItem(ShellIcons.star, "Rate App") {
                        close()
                        val mgr = ReviewManagerFactory.create(context)
                        // The review request is asynchronous, and its listener runs after the
                        // drawer has begun closing.
                        mgr.requestReviewFlow().addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // The in-app review sheet is launched on the activity, since the
                                // drawer itself has no window of its own.
                                mgr.launchReviewFlow(activity, task.result)
                            } else {
                                // On failure this app's own store listing opens instead. openStore
                                // calls close() again; if the drawer has already left composition,
                                // the remembered scope is cancelled and that launch does nothing.
                                openStore(context.packageName)
                            }
                        }
                    }
                    MenuItem(ShellIcons.settings, "Settings") { close(); activity.setSettingsRequested(true) }
                }

                // Other apps
                Box(modifier = Modifier.padding(top = 16.dp).fillMaxWidth().height(1.dp).background(Rule))
                Column(modifier = Modifier.padding(top = 16.dp)) {
                    Text(
                        text = "OTHER APPS",
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 8.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        letterSpacing = 1.sp
                    )
                    // The other-app rows only open store listings by package id; openStore does
                    // the closing.
                    MenuItem(ShellIcons.grid, "Widgetopia") { openStore("slide.widgetFrenzy") }
                    // Passing image makes MenuItem show the remote picture and ignore the icon.
                    MenuItem(null, "Pokemon Card Scanner", image = "${DevFeatures.serverURL}/images/pokeball.png") { openStore("cardscanner.price.tcg.pokemon") }
                    MenuItem(null, "Themeology", image = "${DevFeatures.serverURL}/images/wallpaper.png") { openStore("live.wallpapers.hd.themes.backgrounds") }
                    MenuItem(ShellIcons.car, "OBD2 Dashboards") { openStore("slide.carFrenzy") }
                }
            }
        }
    }
}

/**
 * Drawer row: an image or icon, the label and an optional badge.
 */
@Composable
private fun MenuItem(icon: ImageVector?, label: String, badge: String? = null, image: String? = null, onClick: () -> Unit) {
    // The whole row is the click target, with padding inside the clickable so the ripple covers
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An image takes precedence over an icon. With neither, only the 16dp spacer precedes the
        // label, so labels still line up.
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        } else if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ItemText
            )
        }
        Spacer(Modifier.width(16.dp))
        Text(text = label, color = ItemText, fontSize = 16.sp)
        // The badge sits right after the label rather than at the row's end, because the row has
        // no weighted child.
        if (badge != null) {
            Spacer(Modifier.width(10.dp))
            Badge(badge)
        }
    }
}

/**
 * Small yellow pill used for VIP both in the account block and on the Sign In row.
 */
@Composable
private fun Badge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFACC15))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.Black,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Any Throwable from CookieManager, including failures from getting the WebView cookie store,
 * becomes null, so the drawer shows no cookie data instead of crashing.
 */
private fun cookieHeader(): String? =
    try {
        CookieManager.getInstance().getCookie(DevFeatures.serverURL)
    } catch (e: Throwable) {
        null
    }

/**
 * Splits on ';' and then on the first '='. For "a=1; b=x=y; c", the result is a→1 and b→x=y, and c
 * is dropped. A repeated name keeps its last value, and values are not decoded here.
 */
fun cookieMap(): Map<String, String> {
    val header = cookieHeader() ?: return emptyMap()
    return header.split(';').mapNotNull { pair ->
        val parts = pair.trim().split('=', limit = 2)
        if (parts.size == 2) parts[0] to parts[1] else null
    }.toMap()
}

/** Who the drawer's account block shows: the signed-in user. */
internal data class MenuUser(val username: String, val email: String)

/**
 * Returns null when there is no current session, which makes the drawer show Sign In; only the
 * username and email are copied.
 */
internal fun loadUser(): MenuUser? = ShellSession.current?.let { MenuUser(it.username, it.email) }
