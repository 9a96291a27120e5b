/*
 * Shows the signed-in user's notifications and opens what each one points to. A LaunchedEffect
 * keyed on the sign-in state loads the list through NotificationsApi into a state holder, then
 * posts the unread ids back as read. The screen keeps its loaded copy, so the rows drawn stay
 * unread until the next load. The body picks one of four views (signed out, loading or error,
 * empty, list), and a row's tap goes to open, which pushes either the actor's profile or, after a
 * lookup, the face preview onto ShellNav.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The signed-in user's notifications, newest first: who did what, when, and on which face. Opening the
 * list marks the unread ones read (their dots stay until the next visit); a row opens its face, or the
 * person for a follow.
 */
@Composable
fun NotificationsScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // Back is intercepted only while active is true; otherwise presses fall through to other
    // handlers.
    BackHandler(enabled = active, onBack = onBack)
    // The as? cast yields null outside NativeShellActivity, and then sessionVersion is null and
    // the Sign In button does nothing.
    val activity = LocalContext.current as? NativeShellActivity
    val sessionVersion = activity?.sessionVersion
    // Keyed on sessionVersion, the sign-in check is redone whenever the session version changes
    // and is otherwise kept across recompositions.
    val signedIn = remember(sessionVersion) { ShellApi.isSignedIn() }
    val scope = rememberCoroutineScope()
    // null means not loaded yet, shown as the spinner or the error; an empty list means loaded
    // with nothing in it.
    var items by remember { mutableStateOf<List<ShellNotification>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Restarts whenever signedIn flips, so signing in while here starts the load; it is cancelled
    // when the screen leaves composition.
    LaunchedEffect(signedIn) {
        if (!signedIn) return@LaunchedEffect
        // Clearing the error first lets a reload after a failure show the spinner again instead of
        // the old message.
        error = null
        try {
            val loaded = NotificationsApi.list()
            // items is set before marking read, so the rows keep their unread look from this load
            // even after the server accepts the update.
            items = loaded
            // Only ids that parse as Long are sent: "42" becomes 42, and a non-numeric id is left
            // out.
            val unread = loaded.filter { !it.read }.mapNotNull { it.id.toLongOrNull() }
            // The Boolean from markRead is not checked, so a false result changes nothing on
            // screen.
            if (unread.isNotEmpty()) NotificationsApi.markRead(unread)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect stops it instead of being shown as a load
            // error.
            throw e
        } catch (e: Exception) {
            // Only list can fail here; if an earlier load already set items, the list stays on
            // screen and this message is not shown.
            error = "Couldn't load notifications. Please try again."
        }
    }

    // A notification with an empty itemId opens the actor's profile; otherwise the face is fetched
    // by id first.
    fun open(n: ShellNotification) {
        if (n.itemId.isEmpty()) {
            nav.push(ShellScreen.User(n.actorId, n.actorName))
            return
        }
        // Launched in the composition's scope, so leaving the screen cancels a pending lookup; a
        // null result from faceById pushes nothing.
        scope.launch { ShellApi.faceById(n.itemId)?.let { nav.push(ShellScreen.Preview(it)) } }
    }

    // Children stack in order, so the header drawn last sits above whichever body view is shown.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Read into a local once so the null and empty checks below smart-cast on one stable
        // value.
        val current = items
        when {
            // Sign-in is checked before items, so a signed-out user sees this prompt even if items
            // still holds an earlier list.
            !signedIn -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Sign in to see your notifications", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)
                // Only sets signInRequested on the activity; once the session version changes,
                // signedIn is re-read and the load effect runs.
                Text(
                    "Sign In",
                    Modifier.padding(top = 16.dp).clip(CircleShape).background(Color.White)
                        .clickable { activity?.signInRequested = true }.padding(horizontal = 22.dp, vertical = 10.dp),
                    color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Reached only while items is null: the error if the last load failed, otherwise the
            // spinner.
            current == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                if (error != null) Text(error!!, color = Color(0xFFF87171), fontSize = 15.sp, modifier = Modifier.padding(32.dp))
                else ShellSpinner(color = ShellAccent)
            }
            current.isEmpty() -> Text(
                "No notifications yet. Likes, comments and new followers show up here.",
                Modifier.align(Alignment.Center).padding(32.dp), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = shellHeaderInset, bottom = 32.dp)) {
                // Rows are keyed by id, so ids must be distinct within one response, as LazyColumn
                // requires unique keys.
                items(current, key = { it.id }) { n -> NotificationRow(n) { open(n) } }
            }
        }
        CategoryHeader("Notifications", onBack)
    }
}

/**
 * One notification row: a dot and faint tint when unread, the actor's avatar, title and age, and
 * the item's thumbnail when there is one. A read row keeps the 8 dp dot slot, transparent, so
 * avatars line up.
 */
@Composable
private fun NotificationRow(n: ShellNotification, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().background(if (n.read) Color.Transparent else Color.White.copy(alpha = 0.04f))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (n.read) Color.Transparent else ShellAccent))
        Spacer(Modifier.width(8.dp))
        // The avatar is fetched by actorId from a fixed image path; the dark background shows
        // while it loads or if there is none.
        AsyncImage(
            model = "https://cdn.facehub.example/users/${n.actorId}_w256.webp",
            contentDescription = n.actorName,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFF2A2340)),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text the space between avatar and thumbnail; long titles are cut at
        // two lines.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(n.title, color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = if (n.read) FontWeight.Normal else FontWeight.Medium)
            // ago returns an empty string for an unreadable createdAt, leaving this line blank.
            Text(ago(n.createdAt), color = Color.White.copy(alpha = 0.45f), fontSize = 13.sp)
        }
        // Rows with an empty itemId show no thumbnail, matching open, which sends them to the
        // profile.
        if (n.itemId.isNotEmpty()) {
            // A Face is built here only to reuse its thumbUrl; itemShape "R" gets a circular clip,
            // any other value a rounded square.
            AsyncImage(
                model = Face(n.itemId, n.itemName, n.itemShape, 0, null).thumbUrl,
                contentDescription = n.itemName,
                modifier = Modifier.size(48.dp).clip(if (n.itemShape == "R") CircleShape else RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.06f)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** How long ago an ISO instant was, shortly ("now", "5m", "3h", "2d", "6w", "1y"); empty if it can't be read. */
private fun ago(iso: String): String {
    // Any parse failure returns an empty label rather than throwing.
    val at = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
    // A createdAt in the future gives a negative duration, which lands in the "now" case.
    val d = Duration.between(at, Instant.now())
    // Each bound compares whole, truncated units: 90 s gives "1m", 30 h gives "1d", 20 days gives
    // "2w", 400 days gives "1y".
    return when {
        d.toMinutes() < 1 -> "now"
        d.toHours() < 1 -> "${d.toMinutes()}m"
        d.toDays() < 1 -> "${d.toHours()}h"
        d.toDays() < 7 -> "${d.toDays()}d"
        // Weeks cover 7 to 364 days, so 364 days reads "52w" before 365 turns into "1y".
        d.toDays() < 365 -> "${d.toDays() / 7}w"
        else -> "${d.toDays() / 365}y"
    }
}
