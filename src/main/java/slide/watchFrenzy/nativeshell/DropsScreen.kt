/*
 * Shows a paged feed of drops under a header of filter pills. Each filter's list is fetched once
 * through ShellApi and cached in DropsState.feeds. DropsScreen reads that cache and shows a
 * spinner, an empty state or a VerticalPager. DropPage draws one drop: media, action rail, credits
 * and the install and add buttons. Likes are held in DropsState.likes, and any value stored there
 * wins over the drop's own like fields. dropColumn is run by both the screen and each page on the
 * same constraints, so on wide screens the header and the media share one 9:16 column.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Drops tab: a vertical pager of drops with filter pills on top. */

private val FILTERS = listOf("new" to "Latest", "trending" to "Trending", "mine" to "My Drops")

// The posted count that last switched the feed to "mine", kept across compositions of the screen.
private var lastHandledPosted = 0

/**
 * Entry composable for the tab. It reads filter, feeds and likes from DropsState and writes them
 * back, so a filter tap or a cache clear recomposes the screen and restarts the fetch below. It
 * owns the new-drop launcher that the empty state and every page share.
 */
@Composable
fun DropsScreen(state: DropsState, nav: ShellNav) {
    val haptics = rememberHaptics()
    val filter = state.filter

    // The second key is true while the current filter has no cached list. A filter change restarts
    // the effect, and so does a cache clear such as the one in the posted handler below. When the
    // list is already cached the effect still runs but returns at once.
    LaunchedEffect(filter, state.feeds[filter] == null) {
        if (state.feeds[filter] != null) return@LaunchedEffect
        // CancellationException is rethrown so that a key change or leaving the screen cancels the
        // fetch without caching anything. Any other exception becomes a failed Result.
        val result = try {
            Result.success(ShellApi.drops(filter))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A failed fetch is cached as an empty list. The screen then shows the empty state instead
        // of spinning, and no new fetch is made until that entry is removed.
        state.feeds[filter] = result.getOrDefault(emptyList())
    }

    // A freshly posted drop switches the feed to the user's own drops.
    LaunchedEffect(DropsEvents.posted) {
        // The effect is keyed on the counter, so it also runs on every new composition. Comparing
        // with the last handled count stops a new screen from jumping to "mine" for an old post.
        if (DropsEvents.posted > lastHandledPosted) {
            // The handled count is stored before the state changes, so a recomposition caused by
            // those changes sees the post as handled.
            lastHandledPosted = DropsEvents.posted
            // Clearing drops every cached filter, not just "mine". The other filters are fetched
            // again when they are next selected, which lets them include the new drop.
            state.feeds.clear()
            // The cleared cache restarts the fetch effect above, so "mine" is loaded fresh, also
            // when it was already shown.
            state.filter = "mine"
        }
    }

    // null means the fetch for this filter is still running; an empty list means it finished with
    // nothing or failed.
    val feed = state.feeds[filter]

    // Shared by the empty state's "Create your first drop" and each page's add button.
    val (activityLauncher, newDropContent) = rememberNewDropLauncher(nav)

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Null on phones. For 1280×800 dp, width = min(800·9/16 = 450, 1280−352 = 928) = 450, so
        // the column gets x = 758. For 400×800 dp, min(450, 48) = 48 is under 300, so the result
        // is null.
        val column = dropColumn(maxWidth, maxHeight)

        when {
            // Shown until the fetch effect writes a list for this filter.
            feed == null -> ShellSpinner(Modifier.align(Alignment.Center), ShellAccent)

            feed.isEmpty() -> Column(
                Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The wording depends on the filter. Only "mine" offers a button, which opens the
                // same launcher as each page's add button.
                Text(
                    if (filter == "mine") "You haven't posted any drops yet" else "No drops yet",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                if (filter == "mine") {
                    Row(
                        Modifier.padding(top = 24.dp).clip(RoundedCornerShape(50))
                            .background(Color.White)
                            .clickable { activityLauncher.open() }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Add, null,
                            modifier = Modifier.size(20.dp), tint = Color.Black,
                        )
                        Text(
                            "Create your first drop",
                            color = Color.Black, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }

            else -> {
                // One extra trailing page for the "🔥 You're all caught up" message.
                val pagerState = rememberPagerState(pageCount = { feed.size + 1 })
                // The pager state lives in this branch. It survives a switch between two non-empty
                // filters, so without this reset the new feed would open at the old page index.
                LaunchedEffect(filter) { pagerState.scrollToPage(0) }

                // One page on each side is composed ahead, so neighbouring thumbnails load early.
                // Video still plays only on the page passed playing = true.
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                ) { page ->
                    when (page) {
                        // Index feed.size is the extra page added to pageCount. Every lower index
                        // maps straight to feed[page]. A page plays only when it is current and no
                        // scroll is running, so video stops during a swipe.
                        feed.size -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                            Text(
                                "🔥 You're all caught up",
                                color = Color.White, fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        else -> DropPage(
                            feed[page],
                            playing = pagerState.currentPage == page && !pagerState.isScrollInProgress,
                            state = state, nav = nav, onAdd = activityLauncher.open,
                        )
                    }
                }
            }
        }

        // Top scrim + filter pills, narrowed to the media column on wide screens.
        val barModifier = if (column != null) Modifier.offset(x = column.x).width(column.width)
        else Modifier.fillMaxWidth()
        // The scrim is shorter and lighter over the wide column than across a full-screen phone
        // image.
        Box(
            barModifier
                .height(if (column != null) 110.dp else 192.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = if (column != null) 0.6f else 0.9f), Color.Transparent)
                    )
                )
        )
        // barModifier places the header over the media column on wide screens. statusBarsPadding
        // keeps the title below the system bar.
        Column(
            barModifier
                .statusBarsPadding()
                .padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Drops",
                color = Color.White,
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // One pill per FILTERS entry. The key is written to state.filter and the label is
                // displayed. Selection is a plain comparison with the current filter.
                FILTERS.forEach { (key, label) ->
                    val selected = key == filter
                    Text(
                        label,
                        color = if (selected) Color.Black else Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (selected) Color.White else Color.Black.copy(alpha = 0.5f))
                            .border(
                                1.dp,
                                if (selected) Color.Transparent else Color.White.copy(alpha = 0.25f),
                                RoundedCornerShape(50),
                            )
                            .clickable {
                                // The tick fires only when the tap changes the filter. If that
                                // filter's list is not cached, setting it starts the fetch effect.
                                // If it is cached, the list shows at once.
                                if (!selected) haptics.tick()
                                state.filter = key
                            }
                            .padding(horizontal = if (column != null) 14.dp else 20.dp, vertical = 8.dp),
                    )
                }
            }
        }

        // Composed last in the box, so whatever the launcher draws sits above the pager and the
        // header.
        newDropContent()
    }
}

/**
 * One full page for a drop. playing gates the video. state supplies the like overrides. onAdd is
 * the shared new-drop action.
 */
@Composable
private fun DropPage(
    drop: Drop,
    playing: Boolean,
    state: DropsState,
    nav: ShellNav,
    onAdd: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // A stored like pair overrides the server values in drop.liked and drop.likeCount, so a flip
    // survives paging away and back.
    val (liked, likeCount) = state.likes[drop.id] ?: (drop.liked to drop.likeCount)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same constraints as the screen's own call, so this column matches the header's position.
        val column = dropColumn(maxWidth, maxHeight)

        // Widescreen backdrop: the face blown up blurred behind a shrunken
        // frame — fills the outer gutters instead of black bars.
        if (column != null) {
            // The drop thumbnail is drawn cropped over the whole page, blurred at 50dp with 0.35
            // alpha. It fills the gutters around the column.
            AsyncImage(
                drop.thumbUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(50.dp).alpha(0.35f),
                contentScale = ContentScale.Crop,
            )
        }

        // Media: full screen on phones, the 9:16 column on wide screens.
        val mediaModifier = if (column != null)
            // Anchored at CenterStart and then shifted right by column.x. The left edge therefore
            // matches the header, which uses the same offset.
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = column.x)
                .size(width = column.width, height = column.height)
                .clip(RoundedCornerShape(16.dp))
        else Modifier.fillMaxSize()
        Box(mediaModifier, contentAlignment = Alignment.TopStart) {
            AsyncImage(
                drop.thumbUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The cropped thumbnail stays underneath. It shows alone for photos, for pages that
            // are not current, and while a swipe is running.
            if (drop.isVideo && playing) {
                FaceVideo(drop.mediaUrl, Modifier.fillMaxSize())
            }
        }

        // Bottom scrim (phone only) so the text column reads over the face.
        if (column == null) {
            // Drawn after the media, so the gradient darkens the lower 360dp under the text
            // column.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(360.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f), Color.Black.copy(alpha = 0.95f))
                        )
                    )
            )
        }

        // Right action rail over the drop.
        Column(
            Modifier.align(Alignment.CenterEnd)
                .padding(end = 10.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.35f))
                .padding(horizontal = 8.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Poster avatar at the top of the rail. This one is not clickable, unlike the credits
            // avatars.
            AsyncImage(
                drop.avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFF1C1C1E)),
                contentScale = ContentScale.Crop,
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.clickable {
                    // Signed-out users trigger the activity's sign-in request and nothing else. If
                    // the context is not a NativeShellActivity, the tap does nothing.
                    if (!ShellApi.isSignedIn()) {
                        (context as? NativeShellActivity)?.setSignInRequested(true)
                        return@clickable
                    }
                    haptics.tap()
                    // Optimistic flip before the request.
                    state.likes[drop.id] = !liked to (likeCount + if (liked) -1 else 1)
                    // The scope comes from rememberCoroutineScope, so the request is cancelled if
                    // this page leaves composition.
                    scope.launch { likeDrop(drop, state) }
                },
            ) {
                Icon(
                    if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "Like",
                    modifier = Modifier.size(28.dp),
                    tint = if (liked) Color(0xFFEF4444) else Color.White,
                )
                // The displayed count comes from the override pair when one exists, so it changes
                // right after the tap.
                Text(likeCount.toString(), color = Color.White, fontSize = 12.sp)
            }
            // Comments — count only.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(ShellIcons.messageCircle, "Comments", modifier = Modifier.size(28.dp), tint = Color.White)
                // Only a count is shown; the icon has no click action here.
                Text(drop.commentCount.toString(), color = Color.White, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔥", fontSize = 22.sp)
                // syncCount is shown next to the fire emoji, with no action attached.
                Text(drop.syncCount.toString(), color = Color(0xFFFB923C), fontSize = 12.sp)
            }
        }

        // Left text column + install CTA: in the gutter left of the media on
        // wide screens, above the tab bar on phones.
        Column(
            Modifier.align(Alignment.BottomStart)
                .then(if (column != null) Modifier.width(column.x) else Modifier)
                .padding(
                    start = if (column != null) 16.dp else 20.dp,
                    end = if (column != null) 16.dp else 20.dp,
                    bottom = shellTabBarInset,
                ),
            horizontalAlignment = Alignment.Start,
        ) {
            // On phones the row keeps 48dp clear on its right. On wide screens the column width
            // already bounds it.
            Row(
                Modifier.padding(end = if (column != null) 0.dp else 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The face thumbnail and the face title both push the Preview screen for
                // drop.face.
                AsyncImage(
                    drop.face.thumbUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1C1C1E))
                        .clickable { nav.push(ShellScreen.Preview(drop.face)) },
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(18.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        drop.face.title,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 22.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { nav.push(ShellScreen.Preview(drop.face)) },
                    )
                    // The credits row sits under the title inside the same text column.
                    DropCredits(drop, nav)
                }
            }
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This badge has no condition, so every drop shows it.
                Text(
                    "🔥 TRENDING",
                    color = Color(0xFFFFF7ED), fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 0.08.em,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(Color(0xFFEA580C))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
                // The watch badge appears only for these two device values. Any other value,
                // including blank, shows nothing.
                if (drop.device == "wear" || drop.device == "apple") {
                    Row(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(ShellIcons.watch, null, modifier = Modifier.size(12.dp), tint = Color.White)
                        Text(
                            if (drop.device == "apple") "Apple" else "Wear OS",
                            color = Color.White, fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
            // A blank or whitespace-only caption is skipped, so the layout gets no empty 10dp gap.
            if (drop.caption.isNotBlank()) {
                Text(
                    drop.caption,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f).height(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFFFB923C), Color(0xFFF97316))))
                        .clickable { haptics.tap(); ShellInstaller.install(context as? NativeShellActivity ?: return@clickable, drop) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(ShellIcons.download, null, modifier = Modifier.size(20.dp), tint = Color.Black)
                    Text(
                        "Install on my watch",
                        color = Color.Black, fontSize = if (column != null) 13.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // Calls the same onAdd the screen passes to every page, which is
                // activityLauncher.open.
                Box(
                    Modifier.padding(start = 12.dp)
                        .size(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
                        .clickable(onClick = onAdd),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Add, "Post a new drop", modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }
        }
    }
}

/** "Face by author · Posted by poster · 2h ago" credits; the avatars and the
 *  text open the matching profiles. */
@Composable
private fun DropCredits(drop: Drop, nav: ShellNav) {
    // A separate author credit needs a non-blank author id, an author different from the poster,
    // and a non-blank author name. If any of these fails, the poster alone is credited as "Face &
    // drop by".
    val hasAuthor = drop.authorId.isNotBlank() &&
            drop.authorId != drop.userId &&
            drop.authorName.isNotBlank()
    val linkColor = Color(0xFF38BDF8)
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (hasAuthor) {
            // Author avatar built from the author id. A tap opens that author's profile.
            AsyncImage(
                "https://cdn.drops.example/users/${drop.authorId}_w256.webp",
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(CircleShape).background(Color(0xFF1C1C1E))
                    .clickable { nav.push(ShellScreen.User(drop.authorId, drop.authorName)) },
                contentScale = ContentScale.Crop,
            )
        }
        // With an author shown, the poster avatar is pulled 12dp left so it overlaps the author
        // avatar. Without one, it sits at its normal position.
        AsyncImage(
            drop.avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .offset(x = if (hasAuthor) (-12).dp else 0.dp)
                .size(32.dp).clip(CircleShape).background(Color(0xFF1C1C1E))
                .clickable { nav.push(ShellScreen.User(drop.userId, drop.username)) },
            contentScale = ContentScale.Crop,
        )
        // say and link only add a style around each piece. The whole string is a single Text, so
        // it also has a single click target.
        val text = buildAnnotatedString {
            fun say(s: String) {
                withStyle(SpanStyle(color = Color.White.copy(alpha = 0.6f))) { append(s) }
            }
            fun link(s: String) {
                withStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium)) { append(s) }
            }
            if (hasAuthor) {
                say("Face by ")
                link(drop.authorName)
                say(" · Posted by ")
                link(drop.username)
            } else {
                say("Face & drop by ")
                link(drop.username)
            }
            // An unparseable timestamp yields null, and the " · age" suffix is then left out.
            relativeTime(drop.createdAt)?.let {
                withStyle(SpanStyle(color = Color.White.copy(alpha = 0.5f))) { append(" · $it") }
            }
        }
        // A tap anywhere on the text opens the poster's profile, including a tap on the author's
        // name. The left padding makes up for the missing author avatar.
        Text(
            text,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            modifier = Modifier
                .padding(start = if (hasAuthor) 0.dp else 8.dp)
                .clickable { nav.push(ShellScreen.User(drop.userId, drop.username)) },
        )
    }
}

/** Formats a UTC timestamp as a coarse age like "2h ago"; null if it can't be parsed. */
private fun relativeTime(iso: String): String? {
    // The format is created on each call and set to UTC. Only the first 19 characters are parsed,
    // so any fraction or zone suffix after the seconds is ignored. Any parse error or null result
    // returns null.
    val then = runCatching {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        fmt.parse(iso.take(19))?.time
    }.getOrNull() ?: return null
    // A timestamp in the future is clamped to 0 seconds and reads "just now".
    val s = ((System.currentTimeMillis() - then) / 1000).coerceAtLeast(0)
    // Integer division at each step. For 90,000 s: m = 1500, h = 25, d = 1, giving "1d ago".
    val m = s / 60; val h = m / 60; val d = h / 24
    return when {
        s < 60 -> "just now"
        m < 60 -> "${m}m ago"
        h < 24 -> "${h}h ago"
        // Days are shown only below 30. From there on, 30-day months are used.
        d < 30 -> "${d}d ago"
        // For d = 359, 359/30 = 11 gives "11mo ago". For d = 400, 400/30 = 13 falls through to
        // 400/365 = 1, giving "1y ago".
        d / 30 < 12 -> "${d / 30}mo ago"
        else -> "${d / 365}y ago"
    }
}

/** A 9:16 media column for wide screens, placed left of the action rail;
 *  null when the screen is too small for it. */
private fun dropColumn(w: Dp, h: Dp): DropColumn? {
    // The width is capped both by the 9:16 shape of the height and by the screen width minus
    // 352dp, the room kept for the gutters.
    val width = minOf(h * 9f / 16f, w - 352.dp)
    // Screens shorter than 500dp, or with less than 300dp left for the column, use the phone
    // layout.
    if (h < 500.dp || width < 300.dp) return null
    // The column's right edge sits 72dp from the screen's right edge, the strip where the action
    // rail is drawn. The text column then takes the width left of x.
    return DropColumn(x = w - 72.dp - width, width = width)
}
