/*
 * Renders the Following page: a full-screen stack of a background image, a scrolling adaptive grid
 * and a header drawn on top. Sign-in state is read from ShellApi and re-read whenever the hosting
 * activity's sessionVersion changes. A change in that state restarts the fetch of followed
 * designers' faces. The result is kept as face-and-designer-id pairs in local state, and the grid
 * picks one of four branches from it: sign-in prompt, spinner or error, empty note, or face cards.
 * ShellEmptyNote and ShellPageBackground are small shared pieces that this page and others reuse.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import slide.watchFrenzy.DevFeatures

/**
 * Native Following page — a grid of faces from designers you follow, where each card carries
 * the [Face]'s own designer avatar. Logged-out it shows a sign-in prompt; logged-in it fetches
 * the followed designers' faces.
 */
@Composable
fun FollowingScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // If the context is not a NativeShellActivity, sessionVersion stays null, so the sign-in check
    // below runs once and is never redone.
    val activity = ctx as? NativeShellActivity
    val sessionVersion = activity?.sessionVersion
    // Keyed on sessionVersion, so ShellApi.isSignedIn() is only called again after that value
    // changes, not on every recomposition.
    val signedIn = remember(sessionVersion) { ShellApi.isSignedIn() }
    // Faces paired with their own designer's id (for their avatar + profile link).
    var faces by remember { mutableStateOf<List<Pair<Face, String>>?>(null) }
    // Message of the latest failed fetch; it is only displayed while faces is still null.
    var error by remember { mutableStateOf<String?>(null) }

    // Arm the system-back handler only while this page is active.
    androidx.activity.compose.BackHandler(enabled = active, onBack = onBack)

    // Re-run when sign-in/out changes (sessionVersion bumps), so logging in/out updates this page.
    LaunchedEffect(signedIn) {
        // Signing out does not clear faces; the grid's first branch hides any old list instead.
        if (!signedIn) return@LaunchedEffect
        // Clears an earlier failure before retrying, but faces is not reset, so a list loaded
        // earlier stays visible while the new fetch runs.
        error = null
        try {
            faces = ShellApi.following()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect (the key changed or the page left
            // composition) ends the coroutine instead of being shown as an error.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to toString(), so the red text is never
            // empty.
            error = e.message ?: e.toString()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        ShellPageBackground("images/bg.webp")
        // Adaptive columns fit as many 130dp-minimum cells as possible; e.g. 360dp wide minus 32dp
        // padding is 328dp, and (328+24)/(130+24) ≈ 2.3 gives 2 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(130.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = shellHeaderInset, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Full-width row that adds 8dp below the header inset before any content.
            item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(8.dp)) }

            // A local copy lets the null and empty checks smart-cast, and gives the card lambdas
            // one fixed list.
            val current = faces
            // Branch order matters: the signed-out check comes first, so a stale list is never
            // shown; a null list then means loading or failed.
            if (!signedIn) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ShellEmptyNote(
                        "Follow Your Favorite Designers",
                        "Sign in to see the latest watch faces from designers you follow, all in one place.",
                        "Sign In",
                    ) { nav.push(ShellScreen.SignIn()) }
                }
            } else if (current == null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(top = 64.dp), contentAlignment = Alignment.Center) {
                        // The error replaces the spinner, and nothing retries until signedIn
                        // changes.
                        if (error != null) Text(error!!, color = Color.Red, modifier = Modifier.padding(24.dp))
                        else ShellSpinner(color = ShellAccent)
                    }
                }
            } else if (current.isEmpty()) {
                // The empty-state action only calls onBack; it does not navigate anywhere itself.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ShellEmptyNote(
                        "No Watches Yet",
                        "Follow some designers to see their latest watch faces here. Discover talented creators in the community!",
                        "Explore Watch Faces",
                    ) { onBack() }
                }
            } else {
                // Items are keyed by face id, and lazy grid keys must be unique, so the same face
                // appearing twice in the fetched list would throw.
                items(current, key = { it.first.id }) { (face, designerId) ->
                    FaceCard(
                        face,
                        {
                            // Both callbacks build the same Preview from the tapped face plus all
                            // loaded faces without their designer ids; one only prepares it
                            // through nav, the other pushes it.
                            nav.prepare(ShellScreen.Preview(face, current.map { p -> p.first }))
                        },
                        {
                            nav.push(ShellScreen.Preview(face, current.map { p -> p.first }))
                        },
                        overlay = if (designerId.isBlank()) null else {
                            {
                                // Only shown when the pair carries a non-blank designer id; the
                                // CDN avatar URL is built from that id, sits bottom-start in the
                                // card, and a tap opens that designer's User screen.
                                AsyncImage(
                                    model = "https://cdn.faces-app.example/users/${designerId}_w256.webp",
                                    contentDescription = "Designer",
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .size(32.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFF2A2340))
                                        .border(2.dp, Color.Black.copy(alpha = 0.5f), CircleShape)
                                        .clickable { nav.push(ShellScreen.User(designerId)) },
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        },
                    )
                }
            }
        }
        // Same header as the category pages.
        CategoryHeader("", onBack)
    }
}

/** The page background image keyed on [path] (e.g. "images/bg.webp"), full-width above the grid. */
@Composable
fun ShellPageBackground(path: String) {
    // The model URL joins DevFeatures.serverURL and path with a single slash, so path should not
    // start with one; a null contentDescription keeps the image out of accessibility.
    AsyncImage(
        model = "${DevFeatures.serverURL}/$path",
        contentDescription = null,
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}

/** Empty/sign-in states: a centered bold title + muted body with a WHITE pill action. */
@Composable
fun ShellEmptyNote(title: String, body: String, action: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centered title text; width comes from the fillMaxWidth column.
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            body, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp),
        )
        // Modifier order shapes the pill: the top padding comes before clip and stays outside it,
        // while the inner padding comes after background and clickable, so it is filled white and
        // tappable.
        Text(
            action,
            color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(top = 24.dp)
                .clip(CircleShape)
                .background(Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        )
    }
}
