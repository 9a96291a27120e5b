/*
 * Shows one user's profile over a parallax banner. A fetch keyed on userId fills local state, and
 * a lazy grid draws a full-width header item, a loading or error row until that fetch succeeds, a
 * Trending/Newest toggle, and nine-by-sixteen face tiles that push a preview screen. The grid's
 * scroll state drives three derived values: how far the banner is shifted, a black overlay that
 * fades in over it, and the top bar's solid background and title. Follow toggling, collection
 * saves and returning to your own profile go through ShellApi and write back into the same
 * remembered state, while boolean flags show the remove and collection dialogs.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.R

private val Amber = Color(0xFFFBBF24)
private val Purple = Color(0xFF7C3AED)

/**
 * A user's profile screen: banner header, follow controls, the face grid
 * with its sort toggle, and the remove and collection dialogs.
 */
@Composable
fun UserScreen(
  userId: String,
  initialName: String,
  nav: ShellNav,
  active: Boolean,
  onBack: () -> Unit,
) {
  // Context is only used to show the follow-status toast from the more menu.
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val haptics = rememberHaptics()
  // Null until the first fetch succeeds; the loading row and the placeholder profile below both
  // depend on this being null.
  var user by remember { mutableStateOf<Profile?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  // Follow state and follower count are copied out of the loaded profile so the follow button can
  // flip them locally without refetching; later refetches replace only user and leave these two as
  // they are.
  var following by remember { mutableStateOf(false) }
  var followers by remember { mutableStateOf(0) }
  // True while a follow request is in flight; it disables the button so a second tap cannot send
  // another request with the same not-yet-updated following flag.
  var pending by remember { mutableStateOf(false) }
  var editingCollections by remember { mutableStateOf(false) }
  var trendingSort by remember { mutableStateOf(true) }
  var moreMenu by remember { mutableStateOf(false) }
  var confirmRemove by remember { mutableStateOf(false) }
  // Holds the previous value of active so the effect below can tell a return to this screen from
  // its first composition: starting active sets it true and blocks a reload, leaving sets it
  // false, and the next activation reloads.
  var returned by remember { mutableStateOf(active) }
  val gridState = rememberLazyGridState()

  // Back is intercepted only while this screen is active.
  BackHandler(active) { onBack() }

  // Runs on first composition and again whenever userId changes, cancelling any fetch still
  // running for the old id.
  LaunchedEffect(userId) {
    val result = try {
      Result.success(ShellApi.profile(userId))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Result.failure(e)
    }
    // A failure whose message is null leaves error null, so the loading row keeps showing the
    // spinner rather than text.
    result
      .onSuccess {
        user = it
        following = it.isFollowing
        followers = it.followers
      }
      .onFailure { error = it.message }
  }

  // Coming back to your own profile reloads it without the cache.
  LaunchedEffect(active) {
    // Reloads only on an inactive-to-active transition, and only when the loaded profile belongs
    // to the signed-in user; if the first fetch has not finished, user is null and nothing is
    // reloaded.
    if (active && !returned) {
      if (user?.id == ShellApi.myUserId()) {
        val result = try {
          Result.success(ShellApi.profile(userId, bypassCache = true))
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Result.failure(e)
        }
        // A failed reload is dropped and the profile already on screen stays; following and
        // followers are not refreshed here.
        result.onSuccess { user = it }
      }
    }
    // Updated after the check so the next change of active is compared against this value.
    returned = active
  }

  // Turns the bar opaque and shows the title once the header item is scrolled past or scrolled
  // more than 420 pixels; derivedStateOf keeps per-frame scroll changes from recomposing the
  // screen unless the boolean itself flips.
  val showTitle by remember {
    derivedStateOf {
      gridState.firstVisibleItemIndex > 0 ||
          gridState.firstVisibleItemScrollOffset > 420
    }
  }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    // Until the fetch succeeds the header renders from this placeholder built from initialName and
    // holding no faces, so neither the sort toggle nor any tiles appear.
    val profile = user ?: Profile(
      id = userId,
      name = initialName,
      bio = "",
      website = "",
      social = emptyList(),
      followers = 0,
      following = 0,
      isFollowing = false,
      canFollow = false,
      partner = false,
      wearing = null,
      collections = emptyList(),
      faces = emptyList(),
      trendingFaces = emptyList(),
    )
    val heroHeightDp = 220.dp
    // Pixel height is needed because scroll offsets are in pixels; at density 2.0 it is 440.
    val heroHeightPx = with(LocalDensity.current) { heroHeightDp.toPx() }
    // Once the header item leaves the top (index above zero) its offset no longer measures the
    // hero, so MAX_VALUE is used and the cap below turns it into a fully scrolled hero.
    val parallax by remember {
      derivedStateOf {
        if (gridState.firstVisibleItemIndex > 0) Float.MAX_VALUE
        else gridState.firstVisibleItemScrollOffset.toFloat()
      }
    }

    Box(Modifier.fillMaxWidth().height(heroHeightDp).graphicsLayer {
      // Shifts the banner by half the scroll, capped at half the hero height: at density 2.0 an
      // offset of 300 px moves it 150 px, and beyond 440 px it stays at 220 px. Reading scroll
      // inside graphicsLayer only re-runs drawing, not composition.
      translationY = parallax.coerceAtMost(heroHeightPx) * 0.5f
    }) {
      // If the banner fails to load, a default banner from the configured server is shown instead.
      AsyncImage(
        model = profile.bannerUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        error = rememberAsyncImagePainter(DevFeatures.serverURL + "/images/banner_default.png"),
        contentScale = ContentScale.Crop,
      )
      // Darkens the lower part of the banner so the avatar and buttons drawn over it stay
      // readable.
      Box(
        Modifier.fillMaxSize().background(
          Brush.verticalGradient(
            listOf(
              Color.Transparent,
              Color.Black.copy(alpha = 0.20f),
              Color.Black.copy(alpha = 0.60f),
            ),
          ),
        ),
      )
      Box(
        Modifier.fillMaxSize().graphicsLayer {
          // Overlay alpha grows with the square of scroll progress, so it fades in slowly and then
          // fast: an offset of 300 out of 440 px gives progress about 0.68 and alpha about 0.46.
          val scroll = parallax.coerceAtMost(heroHeightPx)
          val progress = (scroll / heroHeightPx).coerceIn(0f, 1f)
          // Offscreen compositing draws the layer into its own buffer before alpha is applied to
          // it.
          compositingStrategy = CompositingStrategy.Offscreen
          alpha = (progress * progress).coerceIn(0f, 1f)
        }.background(Color.Black),
      )
    }

    // Columns adapt to the width, each at least 130 dp; the header, loading and sort items span
    // every column.
    LazyVerticalGrid(
      columns = GridCells.Adaptive(minSize = 130.dp),
      modifier = Modifier.fillMaxSize().navigationBarsPadding(),
      state = gridState,
      contentPadding = PaddingValues(bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(24.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // The header's first row is exactly the hero height and bottom-aligned, so the avatar and
      // buttons sit on the banner's lower edge and scroll away with the grid while the banner
      // behind follows the parallax above.
      item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
          Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
          ) {
            Row(
              modifier = Modifier.fillMaxWidth().height(heroHeightDp).padding(horizontal = 16.dp),
              verticalAlignment = Alignment.Bottom,
              horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
              Box(
                modifier = Modifier
                  .size(112.dp)
                  .clip(CircleShape)
                  .background(Color(0xFF161616))
                  .border(4.dp, Color.Black, CircleShape),
                contentAlignment = Alignment.Center,
              ) {
                // A blank or missing avatar URL shows the uppercased first letter of the name
                // instead; an empty name leaves the circle empty.
                if (!profile.avatarUrl.isNullOrBlank()) {
                  AsyncImage(
                    model = profile.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                  )
                } else {
                  Text(
                    text = profile.name.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                  )
                }
              }
              Spacer(Modifier.weight(1f))
              // More menu: the collections editor for yourself or the Slide team,
              // a follow-status toast for everyone else.
              Box {
                Box(
                  modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.05f))
                    .clickable { moreMenu = true },
                  contentAlignment = Alignment.Center,
                ) {
                  MoreIcon(ShellIcons.dots, Color(0xFFD1D5DB))
                }
                DropdownMenu(
                  expanded = moreMenu,
                  onDismissRequest = { moreMenu = false },
                  containerColor = Color(0xFF1F1F1F),
                ) {
                  // Your own profile is detected by comparing against ShellApi.myUserId() each
                  // time the menu content composes.
                  val isMe = profile.id == ShellApi.myUserId()
                  DropdownMenuItem(
                    text = {
                      Text(
                        if (isMe || profile.isSlideTeam) "My Collections"
                        else "Follow Status",
                        color = Color.White,
                      )
                    },
                    onClick = {
                      moreMenu = false
                      if (isMe || profile.isSlideTeam) editingCollections = true
                      else android.widget.Toast.makeText(
                        context, "Follow status coming soon", android.widget.Toast.LENGTH_SHORT,
                      ).show()
                    },
                  )
                  // Removal is offered only for other Slide team members, and never for the
                  // account whose id is official-slide.
                  if (profile.isSlideTeam && profile.id != ShellApi.myUserId() && profile.id != "official-slide") {
                    DropdownMenuItem(
                      text = { Text("Remove team", color = Color.Red) },
                      onClick = {
                        moreMenu = false
                        confirmRemove = true
                      },
                    )
                  }
                }
              }
              // Your own profile shows no follow button.
              if (profile.id != ShellApi.myUserId()) {
                Box(
                  modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (following) Color.White.copy(alpha = 0.12f) else Color.White)
                    .clickable(enabled = !pending) {
                      haptics.light()
                      pending = true
                      scope.launch {
                        // The current following flag is passed to the call and flipped only after
                        // it succeeds; on failure the flag stays and the message goes into error,
                        // which the loading row shows only while user is still null.
                        runCatching { ShellApi.ops.follow(profile.id, following) }
                          .onSuccess {
                            following = !following
                            pending = false
                          }
                          .onFailure {
                            pending = false
                            error = it.message
                          }
                      }
                    }
                    .padding(horizontal = 18.dp, vertical = 11.dp)
                    .semantics { contentDescription = "Follow" },
                ) {
                  Text(
                    text = if (following) "Following" else "Follow",
                    color = if (following) Color.White else Color.Black,
                    fontWeight = FontWeight.Bold,
                  )
                }
              }
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
              Text(profile.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
              // Owner badge, then the user type and join date.
              if (profile.badges.any { it.equals("owner", true) || it.equals("slide-owner", true) }) {
                Row(
                  modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFF59E0B))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                  Text("👑", fontSize = 12.sp)
                  Text("Owner", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
              }
              Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                  text = when {
                    profile.badges.any { it.equals("owner", true) || it.equals("slide-owner", true) } -> "🏢 Slide Team"
                    // Any other non-empty badge list counts as verified; AccountPanel.typeLabel
                    // supplies the label text both here and in the empty case.
                    !profile.badges.isNullOrEmpty() -> "✅ Verified ${AccountPanel.typeLabel(profile.badges)}"
                    else -> "👤 ${AccountPanel.typeLabel(profile.badges)}"
                  },
                  color = Color.White.copy(alpha = 0.6f),
                  fontSize = 12.sp,
                )
                if (!profile.joinedDate.isNullOrBlank()) {
                  Text(
                    "📅 Joined ${profile.joinedDate}",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                  )
                }
              }
              Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The follower figure shows the local followers state seeded by the first fetch,
                // while the face count comes from profile.posts.
                Text(
                  "$followers",
                  color = Color.White,
                  fontSize = 14.sp,
                  fontWeight = FontWeight.ExtraBold,
                )
                Text("FOLLOWERS", color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(
                  "${profile.posts}",
                  color = Color.White,
                  fontSize = 14.sp,
                  fontWeight = FontWeight.ExtraBold,
                )
                Text("FACES", color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
              }
              // The about text is shown only when present and not blank.
              profile.about?.takeIf { it.isNotBlank() }?.let {
                Text(
                  it,
                  color = Color.White.copy(alpha = 0.86f),
                  fontSize = 14.sp,
                  lineHeight = 20.sp,
                  modifier = Modifier.border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(4.dp))
                    .padding(12.dp),
                )
              }
              // Tapping this card opens the collection editor on any profile, through the same
              // flag the more menu sets.
              Row(
                modifier = Modifier
                  .clip(RoundedCornerShape(14.dp))
                  .background(
                    Brush.linearGradient(
                      listOf(Color(0xFF1F1F1F), Color.Black),
                      Offset.Zero,
                      Offset(100f, 100f),
                    ),
                  )
                  .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                  .clickable { editingCollections = true }
                  .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
              ) {
                // Collection icon tinted with the foreground colour.
                Image(
                  painter = painterResource(R.drawable.icon_collection),
                  contentDescription = null,
                  modifier = Modifier.size(20.dp),
                  colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                  Text("My Collections", color = Color.White, fontWeight = FontWeight.Bold)
                  Text("Save your best faces here.", color = Color.White.copy(alpha = 0.58f), fontSize = 12.sp)
                }
              }
            }
          }
      }
      // Shown only while user is null: the error text if the fetch failed with a message,
      // otherwise a spinner.
      if (user == null) {
        item(
          key = "loading",
          span = { GridItemSpan(maxLineSpan) },
        ) {
          Box(
            Modifier.fillMaxWidth().padding(top = 48.dp),
            contentAlignment = Alignment.Center,
          ) {
            error?.let {
              Text(it, color = Color.Red)
            } ?: ShellSpinner(color = ShellAccent)
          }
        }
      }
      // The toggle is shown only when the plain faces list has items; the tiles below read
      // whichever list trendingSort picks.
      if (profile.faces.isNotEmpty()) {
        item(
          key = "sort",
          span = { GridItemSpan(maxLineSpan) },
        ) {
          Box(modifier = Modifier.padding(start = 16.dp)) {
            Row(
              modifier = Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.05f))
                .padding(4.dp),
            ) {
              // Each pair is the sort value a chip sets and its label; the chip matching
              // trendingSort is drawn white with black text.
              listOf(true to "Trending", false to "Newest").forEach { (value, label) ->
                val selected = trendingSort == value
                Text(
                  label,
                  color = if (selected) Color.Black else Color.White.copy(alpha = 0.60f),
                  fontSize = 14.sp,
                  modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { trendingSort = value }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                )
              }
            }
          }
        }
      }
      // Trending is the default order. Keys are face ids, which must be unique within the chosen
      // list because lazy grids reject duplicate keys, and a tap pushes a preview carrying the
      // same list that is on screen.
      items(
        if (trendingSort) profile.trendingFaces else profile.faces,
        key = { it.id },
      ) { item ->
        Box(
          modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f)
            .clip(CircleShape)
            .clickable { nav.push(ShellScreen.Preview(item, if (trendingSort) profile.trendingFaces else profile.faces)) }
            .semantics { contentDescription = "Open ${item.title}" },
        ) {
          FaceThumbFill(item)
        }
      }
    }
    // Closing is all that happens here after a removal; the profile is not reloaded.
    if (confirmRemove) {
      RemoveUserDialog(
        userId = userId,
        name = user?.name ?: initialName,
        onDismiss = { confirmRemove = false },
        onRemoved = { confirmRemove = false },
      )
    }
    // After a save the editor closes and the profile is fetched again bypassing the cache; only
    // user is replaced, and a failed fetch keeps the old data.
    if (editingCollections) {
      CollectionEditor(
        null,
        onDismiss = { editingCollections = false },
        onSaved = {
          editingCollections = false
          scope.launch {
            runCatching { ShellApi.profile(userId, bypassCache = true) }
              .onSuccess { user = it }
          }
        },
      )
    }

    // The scrim covers the status bar plus 96 dp so the back button stays visible over a bright
    // banner.
    Box(
      Modifier.fillMaxWidth()
        .height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 96.dp)
        .background(
          Brush.verticalGradient(
            listOf(
              Color.Black.copy(alpha = 0.85f),
              Color.Transparent,
            ),
          ),
        ),
    )
    // Drawn after the grid so it sits above it; the background and the title become visible
    // together when showTitle flips.
    Row(
      Modifier.fillMaxWidth()
        .background(Color.Black.copy(alpha = if (showTitle) 0.90f else 0f))
        .statusBarsPadding().height(64.dp)
        .padding(horizontal = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
          .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
          .clickable { onBack() },
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          modifier = Modifier.size(22.dp),
          tint = Color.White,
        )
      }
      // End padding equal to the back button's 44 dp keeps the centred title centred across the
      // whole row.
      Text(
        text = user?.name ?: initialName,
        color = Color.White.copy(alpha = if (showTitle) 1f else 0f),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
          .weight(1f)
          .padding(end = 44.dp),
      )
    }
  }
}
