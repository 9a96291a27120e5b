/*
 * Renders the purchases page: purchased packs appear as face rows, then purchased faces appear in
 * a grid. The composable starts a load whenever the sign-in state changes and keeps the result and
 * any error message in remembered state. loadPurchases turns the store's callback for pack ids
 * into a suspend call, then fetches every pack and the user's faces in parallel through ShellApi.
 * loadPack turns one collection into a row and drops any pack whose fetch fails. All navigation
 * goes through the passed ShellNav.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The purchases page: purchased packs as face rows, then purchased faces in a grid.
 */
@Composable
fun PurchasesScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // If the context is not a NativeShellActivity, this is null, so no pack ids are read and the
    // remember key is null.
    val activity = LocalContext.current as? NativeShellActivity
    // Re-read the sign-in state whenever the activity's session version changes.
    val signedIn = remember(activity?.sessionVersion) { ShellApi.isSignedIn() }

    // Null means the load has not finished or has failed. A reload does not clear this, so earlier
    // results stay on screen while the effect runs again.
    var data by remember { mutableStateOf<Purchases?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Handle system back while this screen is active.
    BackHandler(enabled = active, onBack = onBack)

    // Keyed on signedIn, so signing in or out cancels the running load and starts a new one.
    LaunchedEffect(signedIn) {
        error = null
        // Cancellation is rethrown so that a cancelled load ends quietly instead of becoming an
        // error. Any other exception's message, or its toString when the message is null, becomes
        // the error text.
        try {
            data = loadPurchases(activity, signedIn)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        ShellPageBackground("images/bg2.webp")
        val screenDp = LocalConfiguration.current.screenWidthDp
        // Each column needs about 154dp after an 8dp allowance, with a floor of two. For example,
        // 360dp gives 352/154 = 2 and 480dp gives 472/154 = 3, while 300dp gives 1, which is
        // raised to 2.
        val cols = maxOf(2, (screenDp - 8) / 154)
        val d = data
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = shellHeaderInset, bottom = 32.dp),
        ) {
            item { SectionTitle("Purchases") }
            when {
                // The error text is shown only while data is null, so a failed reload after a
                // success leaves the old data showing.
                d == null -> item {
                    Box(Modifier.fillMaxWidth().padding(top = 64.dp), Alignment.Center) {
                        val err = error
                        if (err == null) {
                            ShellSpinner(color = ShellAccent)
                        } else {
                            Text(err, Modifier.padding(24.dp), color = Color.Red)
                        }
                    }
                }

                // When signed out, the face list is always empty, but packs from the store can
                // still fill the else branch.
                d.packs.isEmpty() && d.faces.isEmpty() -> item {
                    if (signedIn) {
                        ShellEmptyNote(
                            "No Purchases Yet",
                            "You haven't purchased any watch faces or packs yet.",
                            "Browse Watch Faces",
                            onBack,
                        )
                    } else {
                        ShellEmptyNote(
                            "Sign In Required",
                            "Please sign in to view your purchased watch faces.",
                            "Sign In",
                        ) { nav.push(ShellScreen.SignIn()) }
                    }
                }

                else -> {
                    // One keyed item per pack row and per row of faces.
                    if (d.packs.isNotEmpty()) {
                        item { SectionTitle("Packs") }
                        // The cast holds because loadPack always builds seeAll as a
                        // GridSource.Collection. The ids are made distinct, so each key is unique.
                        items(d.packs, key = { "pack-" + (it.seeAll as GridSource.Collection).slug }) { r ->
                            FaceRow(
                                r.title, r.faces, nav,
                                onSeeAll = r.seeAll?.let { s ->
                                    { nav.push(ShellScreen.Grid(r.title, s)) }
                                },
                                source = r.seeAll,
                            )
                        }
                    }
                    if (d.faces.isNotEmpty()) {
                        item { SectionTitle("Watch Faces") }
                        val chunks = d.faces.chunked(cols)
                        // Each chunk is keyed by the id of its first face, so a change in cols
                        // regroups the rows and their keys.
                        items(chunks, key = { "faces-" + it.first().id }) { row ->
                            // Up to `cols` cards per row; spacers fill out a short last row.
                            Row(
                                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(24.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { face ->
                                    Box(Modifier.weight(1f), Alignment.TopStart) {
                                        // Press and click both pass the whole purchased list along
                                        // with the tapped face.
                                        FaceCard(
                                            face,
                                            onPress = {
                                                nav.prepare(ShellScreen.Preview(face, d.faces))
                                            },
                                            onClick = {
                                                nav.push(ShellScreen.Preview(face, d.faces))
                                            },
                                            null,
                                        )
                                    }
                                }
                                // Spacers keep the card widths equal. For example, 5 faces with
                                // cols = 3 make rows of 3 and 2, and the second row gets 1 spacer.
                                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
        // It is placed after the list, so the header is drawn on top of the scrolling content in
        // the Box.
        CategoryHeader("", onBack)
    }
}

/** A section heading. */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 0.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Fetches purchased packs and faces concurrently. */
private suspend fun loadPurchases(activity: NativeShellActivity?, signedIn: Boolean): Purchases {
    // Pack ids come from the store as a comma-separated list; without an activity there are none.
    val ids = activity?.let { a ->
        suspendCancellableCoroutine<String> { c ->
            a.store.getPurchasedPacks { if (c.isActive) c.resume(it) }
        }
    }.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // A failure in the faces fetch cancels the sibling tasks and reaches the screen's catch. Pack
    // failures are absorbed inside loadPack instead.
    return coroutineScope {
        val faces = async { if (signedIn) ShellApi.facesById(ShellApi.purchasedFaceIds()) else emptyList() }
        val packs = ids.map { id -> async { loadPack(id) } }
        // Awaiting in list order keeps the packs in the order of their ids, and mapNotNull drops
        // packs whose fetch failed.
        Purchases(packs.mapNotNull { it.await() }, faces.await())
    }
}

/**
 * Any failure in the collection call yields null, so that pack is skipped. A blank name falls back
 * to the id, and only the first 10 faces are kept for the row.
 */
private suspend fun loadPack(id: String): FaceRowData? =
    runCatching { ShellApi.collection(id) }.getOrNull()?.let { (name, faces) ->
        FaceRowData(name.ifBlank { id }, faces.take(10), GridSource.Collection(id))
    }
