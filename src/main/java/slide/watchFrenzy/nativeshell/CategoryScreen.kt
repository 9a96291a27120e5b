/*
 * Shows one category as paged rows of faces under an overlaid header and chip strip, and lets the
 * user switch category without leaving the screen. CategoryScreen holds the current slug and name
 * and draws CategoryRows beneath the header column. Because the rows sit inside key(slug), each
 * category switch rebuilds them with fresh paging state. CategoryRows fetches pages from
 * ShellApi.category PAGE rows at a time, appending each page until the API reports no more or a
 * call fails. A scroll watcher requests the next page when the last visible item nears the end.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

// Category screen. A chip strip lets the user switch category in place.

private const val PAGE = 5

@Composable
fun CategoryScreen(
    initialSlug: String,
    initialName: String,
    nav: ShellNav,
    active: Boolean,
    onBack: () -> Unit,
) {
    // These are remembered without keys, so later changes to initialSlug or initialName are
    // ignored after the first composition.
    var slug by remember { mutableStateOf(initialSlug) }
    var name by remember { mutableStateOf(initialName) }
    // Back handling is enabled only while active is true.
    BackHandler(active, onBack)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Keyed on the slug so switching category starts with fresh paging state.
        key(slug) {
            // The top padding keeps the first row clear of the header and chips, which are drawn
            // over the list in the same Box.
            CategoryRows(
                slug = slug, nav = nav,
                top = shellHeaderInset + shellChipsHeight, bottom = 24.dp, navBarSpace = true,
            )
        }
        Column(Modifier.align(Alignment.TopCenter)) {
            CategoryHeader(name, onBack)
            ShellChips(slug, { newSlug, newName ->
                if (newSlug != slug) {
                    // Choosing "popular" leaves the screen through onBack instead of switching
                    // category. Choosing the current slug does nothing.
                    if (newSlug == "popular") onBack()
                    else { slug = newSlug; name = newName }
                }
            })
        }
    }
}

/** Paged category rows that load the next page when the list nears its end. */
@Composable
fun CategoryRows(
    slug: String,
    nav: ShellNav,
    top: Dp,
    bottom: Dp,
    navBarSpace: Boolean = false,
    list: LazyListState = rememberLazyListState(),
) {
    var rows by remember { mutableStateOf(emptyList<FaceRowData>()) }
    var hasMore by remember { mutableStateOf(true) }
    var offset by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The guard stops overlapping or pointless calls. The offset advances by PAGE only after a
    // successful call, so requests go 0, 5, 10 and so on.
    suspend fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        try {
            val page = ShellApi.category(slug, offset, PAGE)
            offset += PAGE
            rows = rows + page.first
            hasMore = page.second
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure keeps its message and sets hasMore to false, so no further page is
            // attempted.
            error = e.message ?: e.toString(); hasMore = false
        } finally { loading = false }
    }

    LaunchedEffect(Unit) { loadMore() }

    // Load more once the last visible row is within two of the end.
    val nearEnd by remember { derivedStateOf {
        // The index counts every list item, including the spinner item. With no rows, last is 0
        // and the threshold is -2, so nearEnd is true. With 5 rows and index 3 visible, 3 >= 3 is
        // also true.
        val last = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        last >= rows.size - 2
    } }
    // snapshotFlow emits only when nearEnd changes, so a load is requested each time it turns
    // true.
    LaunchedEffect(list) { snapshotFlow { nearEnd }.collect { if (it) loadMore() } }

    // Until the first rows arrive, this shows a spinner, or the error text in red if the load
    // failed.
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when (val e = error) {
                null -> ShellSpinner(color = ShellAccent)
                else -> Text(e, Modifier.padding(24.dp), color = Color.Red)
            }
        }
    }
    // Once any rows exist, a later error is no longer shown.
    if (rows.isEmpty()) return
    LazyColumn(
        Modifier.fillMaxSize(), state = list,
        contentPadding = PaddingValues(top = top, bottom = bottom),
    ) {
        rows.forEachIndexed { i, row ->
            item(key = "$i-${row.title}") {
                FaceRow(row.title, row.faces, nav,
                    onSeeAll = row.seeAll?.let { seeAll -> { nav.push(ShellScreen.Grid(row.title, seeAll)) } },
                    source = row.seeAll)
            }
        }
        // The trailing spinner stays while more pages may follow.
        if (hasMore) item(key = "more") {
            Box(Modifier.padding(vertical = 24.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                ShellSpinner(Modifier.size(24.dp))
            }
        }
        // Extra space lets the last row scroll clear of the navigation bar.
        if (navBarSpace) item(key = "nav-space") { Spacer(Modifier.height(80.dp)) }
    }
}

@Composable
fun CategoryHeader(name: String, onBack: () -> Unit) {
    // The slightly translucent background lets rows scrolling underneath show faintly.
    Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.9f)).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White,
                modifier = Modifier.clip(CircleShape).clickable { onBack() }.padding(10.dp).size(24.dp))
            Text(name, Modifier.padding(start = 8.dp), color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
        }
        Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0xFF0E0B0C)))
    }
}
