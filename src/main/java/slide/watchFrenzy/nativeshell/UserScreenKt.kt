/*
 * Draws the header of a user profile inside a lazy grid: avatar, the face the user is wearing,
 * name, stats, follow and link buttons, an options menu, bio and a row of collections. What it
 * shows comes from `user`, and its interactive parts appear only when `profile` is non-null. All
 * mutable flags are owned by the caller and passed in. Taps either write those flags or push a
 * screen on `nav`. A follow tap goes through toggleFollow, which sets `loading` and launches a
 * FollowToggleTask in the caller's scope, and each external link goes through openUrl.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gold accent used for the partner star and its label.
 */
private val Amber = Color(0xFFFBBF24)

/**
 * Start colour of the follow button gradient and the fill of the New Collection pill.
 */
private val Purple = Color(0xFF7C3AED)

/**
 * Extension on LazyGridItemScope, so it is called from inside a lazy grid's item content.
 * `following`, `loading`, `followerCount` and the three menu/dialog flags are held by the caller.
 * That lets them outlive this composable and lets toggleFollow and the menus write back into the
 * same state the header reads.
 */
@Composable
private fun LazyGridItemScope.UserScreenHeader(
    profile: Profile?,
    user: Profile,
    nav: ShellNav,
    followerCount: MutableState<Int>,
    context: Context,
    haptics: Haptics,
    scope: CoroutineScope,
    following: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    newCollectionOpen: MutableState<Boolean>,
) {
    Column {
        // Reserves empty space at the top; the avatar and the wearing badge below are offset
        // upward into it.
        Spacer(modifier = Modifier.fillMaxWidth().height(220.dp))
        Box(modifier = Modifier.fillMaxWidth().height(72.dp).padding(horizontal = 16.dp)) {
            // requiredSize plus unbounded wrapContentHeight let the 112dp avatar overflow its 72dp
            // parent row. The -48dp offset then lifts it, so it spans from 48dp above the row to
            // 64dp inside it, overlapping the spacer above.
            Box(
                modifier = Modifier
                    .offset(y = (-48).dp)
                    .wrapContentHeight(Alignment.Top, unbounded = true)
                    .requiredSize(112.dp)
                    .shadow(12.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFFA855F7), Color(0xFF2563EB))))
                    .border(4.dp, Color(0xFFA78BFA).copy(alpha = 0.8f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The initial stays underneath as a fallback when the avatar image is missing
                Text(user.name.take(1).uppercase(), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                // Drawn after the initial, so a loaded image covers the letter. The 4dp padding
                // keeps the image inside the 4dp circular border, so the border stays visible.
                AsyncImage(
                    model = user.avatarUrl,
                    contentDescription = user.name,
                    modifier = Modifier.fillMaxSize().padding(4.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            // Shown only when the user has a worn face. The -96dp offset raises it into the top
            // spacer, and tapping anywhere on the column opens that face's preview.
            user.wearing?.let { face ->
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .wrapContentHeight(Alignment.Top, unbounded = true)
                        .offset(y = (-96).dp)
                        .clickable { nav.push(ShellScreen.Preview(face)) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With width 130dp and ratio 0.7709677, the box is about 130 / 0.7709677 ≈
                    // 168.6dp tall. The thumbnail is a centred circle 70% of the width, about 91dp
                    // across.
                    Box(modifier = Modifier.width(130.dp).aspectRatio(0.7709677f), contentAlignment = Alignment.Center) {
                        AsyncImage(
                            model = face.thumbUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(0.7f).aspectRatio(1f).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                        // Drawn second so the frame sits on top of the round thumbnail; FillBounds
                        // stretches it to the full box whatever its own proportions.
                        AsyncImage(
                            model = ShellImages.frameUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                    Text(
                        "CURRENTLY WEARING",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 9.sp,
                        letterSpacing = 1.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Text(
                        face.title,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.width(130.dp),
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(user.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The partner badge depends only on the user's flag, not on `profile`.
            if (user.partner) {
                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("★", color = Amber, fontSize = 14.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("WATCHMAKER PARTNER", color = Amber.copy(alpha = 0.9f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                }
            }

            // Stats render only once `profile` is non-null, while name and bio above show from
            // `user` regardless.
            if (profile != null) {
                // Stats Row
                Row(
                    modifier = Modifier.padding(top = 14.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Stat(user.faces.size, "FACES")
                    // Followers come from the hoisted state rather than `user`, so a follow toggle
                    // can change the count without a new Profile; FOLLOWING still reads
                    // `user.following` directly.
                    Stat(followerCount.value, "FOLLOWERS")
                    Stat(user.following, "FOLLOWING")
                }
            }

            if (profile != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The follow button is hidden on the viewer's own profile, judged by comparing
                    // ShellApi.myUserId() with the shown user's id.
                    if (ShellApi.myUserId() != user.id) {
                        // Background and border switch on `following`. The clickable is disabled
                        // while `loading` is true, so a second tap cannot launch another task
                        // before the first finishes.
                        Box(
                            modifier = Modifier
                                .width(112.dp)
                                .height(40.dp)
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (following.value) Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.12f)))
                                    else Brush.horizontalGradient(listOf(Purple, Color(0xFF9333EA)))
                                )
                                .border(1.dp, Color.White.copy(alpha = if (following.value) 0.25f else 0.1f), RoundedCornerShape(50))
                                .clickable(enabled = !loading.value) { toggleFollow(context, haptics, scope, loading, following, user, followerCount) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner replaces the label for as long as a follow request is in
                            // flight.
                            if (loading.value) {
                                ShellSpinner(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text(if (following.value) "UNFOLLOW" else "FOLLOW", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
                            }
                        }
                    }

                    if (user.website.isNotBlank()) {
                        CircleButton(ShellIcons.globe, "Website", onClick = { openUrl(context, if (!user.website.startsWith("http")) "https://${user.website}" else user.website) })
                    }

                    // Each social button appears only when its key is present in the map, and the
                    // buttons always come in the order Facebook, Instagram, X whatever order the
                    // map has. The handle is inserted into the URL exactly as stored.
                    val social = user.social.toMap()
                    social["facebook"]?.let { handle ->
                        CircleButton(ShellIcons.facebook, "Facebook", onClick = { openUrl(context, "https://facebook.com/$handle") })
                    }
                    social["instagram"]?.let { handle ->
                        CircleButton(ShellIcons.instagram, "Instagram", onClick = { openUrl(context, "https://instagram.com/$handle") })
                    }
                    social["twitter"]?.let { handle ->
                        CircleButton(ShellIcons.x, "X", onClick = { openUrl(context, "https://x.com/$handle") })
                    }

                    CircleButton(ShellIcons.share, "Share", onClick = { shareUser(context, user) })

                    // The Box wraps the dots button and the dropdown together so the menu is
                    // positioned against that button.
                    Box {
                        CircleButton(ShellIcons.dots, "More options", onClick = { menuExpanded.value = true })
                        val isSelf = user.id == ShellApi.myUserId()
                        // The role is read from the current session, which may be absent; the null
                        // is turned into a string by orEmpty before it reaches the menu.
                        val role = ShellSession.current?.role

                        ShellDropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { menuExpanded.value = false }
                        ) {
                            // The menu items receive the expansion flag, `menuState` and the
                            // menu's own scope (`this`), so they can close the menu or raise state
                            // owned by the caller.
                            userMenuItems(context, user, isSelf, nav, role.orEmpty(), menuExpanded, menuState, this)
                        }
                    }
                }
            }

            // A blank bio (empty or whitespace only) is omitted entirely, including its top
            // padding.
            if (user.bio.isNotBlank()) {
                Text(user.bio, color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp))
            }
        }

        // Offered only on the viewer's own, loaded profile; the tap just raises
        // `newCollectionOpen` for the caller to act on.
        if (profile != null && user.id == ShellApi.myUserId()) {
            Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, end = 16.dp), contentAlignment = Alignment.CenterEnd) {
                // Clip, background and clickable come before padding in the chain, so the whole
                // purple pill, padding included, is the tap target.
                Text(
                    "+  New Collection",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Purple).clickable { newCollectionOpen.value = true }.padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
        }

        // The collections row is skipped for an empty list, so no 20dp gap is left behind.
        if (user.collections.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(top = 20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by slug keeps each card's identity when the list changes; LazyRow
                // requires keys to be unique, so two collections with the same slug would fail
                // here. Width is applied after the 6dp padding, so the content is 160dp wide and
                // the card about 172dp. A tap opens a grid titled with the collection name and fed
                // by its slug.
                items(user.collections, key = { it.slug }) { collection ->
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .clickable { nav.push(ShellScreen.Grid(collection.name, GridSource.Collection(collection.slug))) }
                            .padding(6.dp)
                            .width(160.dp)
                    ) {
                        Box(modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
                            // The preview URL list is converted to an array because that is the
                            // parameter type FacePreviewImage takes here.
                            FacePreviewImage(previewUrls = collection.previewUrls.toTypedArray(), fontSize = 28.sp, modifier = Modifier.fillMaxSize())
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(collection.name, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${collection.count} faces", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Follow button: asks for sign-in when signed out; otherwise sends the change and, once the server
// accepts it, flips the state and moves the follower count.
private fun toggleFollow(
    context: Context,
    haptics: Haptics,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    following: MutableState<Boolean>,
    user: Profile,
    followerCount: MutableState<Int>,
) {
    // The safe cast means a context that is not NativeShellActivity makes the tap do nothing at
    // all.
    if (!ShellApi.isSignedIn()) {
        (context as? NativeShellActivity)?.signInRequested = true
        return
    }
    // Setting `loading` before launching disables the button at once and swaps in the spinner,
    // which closes the window for double taps.
    loading.value = true
    haptics.tap()
    // The target state is the opposite of the current one, fixed at tap time. The task also gets
    // the three state objects, so its result lands in the same values the header reads.
    val task = FollowToggleTask(user, !following.value, following, followerCount, loading)
    // The task runs in the caller's coroutine scope, so it is cancelled with that scope.
    scope.launch { task() }
}

// Opens a link in the browser; a link nothing can open is ignored.
private fun openUrl(context: Context, url: String) {
    // Both building the Uri and starting the activity sit inside runCatching, so any exception
    // from either, not only a missing handler, is dropped and the tap has no visible effect.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
