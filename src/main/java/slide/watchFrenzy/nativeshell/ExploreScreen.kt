/*
 * Builds the Explore screen: a scrolling list with a Packs tab and a Designers tab, and a header
 * that floats over it. Three effects fill the given ExploreState on first need: fresh faces once,
 * the first page of packs, and designers the first time that tab is shown. Later pack pages come
 * from morePacks as the list nears its end. On narrow windows the header and tab row move up with
 * the scroll; on wide windows they stay fixed and the tabs sit inside the header row.
 */
package slide.watchFrenzy.nativeshell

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException

/**
 * Number of packs asked for in each request, and the step packsOffset advances after each
 * successful page, whatever the number of rows returned.
 */
private const val PACK_PAGE = 8

@Composable
fun ExploreScreen(state: ExploreState, nav: ShellNav) {
  val haptics = rememberHaptics()

  // Fetches only while fresh is null, so an ExploreState that already holds faces is not
  // refetched. A failure becomes an empty list, which hides the Fresh row without setting an
  // error. Cancellation is rethrown so leaving composition stops the effect.
  LaunchedEffect(Unit) {
    if (state.fresh == null) {
      val r = try {
        Result.success(ShellApi.freshFaces())
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Result.failure(e)
      }
      state.fresh = r.getOrDefault(emptyList())
    }
  }
  // Loads only the first page, and only when no packs are held yet; further pages are requested by
  // the nearEnd collector below.
  LaunchedEffect(Unit) { if (state.packs.isEmpty()) morePacks(state) }
  // Keyed on tab, so it restarts on every switch but fetches only while designers is null. A
  // failure stores the message and leaves designers null, so the spinner stays and the next visit
  // to the tab tries again.
  LaunchedEffect(state.tab) {
    if (state.tab == "designers" && state.designers == null) {
      val r = try {
        Result.success(ShellApi.designers())
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Result.failure(e)
      }
      r.exceptionOrNull()?.let { state.error = it.message }
      state.designers = r.getOrNull()
    }
  }

  val listState = rememberLazyListState()
  // True when the last visible index is within three of the item count. For example, with 12 items
  // and index 9 visible, 9 >= 9 gives true. An empty list gives 0 >= -3, also true.
  val nearEnd by remember {
    derivedStateOf {
      (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
        listState.layoutInfo.totalItemsCount - 3
    }
  }
  // snapshotFlow emits only when nearEnd changes, so a page is requested each time it turns true.
  // Overlap with the initial load is dropped by the guard in morePacks.
  LaunchedEffect(listState) {
    snapshotFlow { nearEnd }.collect { if (it) morePacks(state) }
  }

  val headerHeightPx = with(LocalDensity.current) { shellHeaderHeight.toPx() }
  // Wide windows keep the header fixed, show the tabs inline, and drop the 60dp that the list
  // otherwise reserves for the tab row.
  val shellWide = shellWideWindow()
  // How far (px) the header stack has risen with the list scroll; it stays put on wide windows.
  val headerRisePx = remember(shellWide, listState, headerHeightPx) {
    { if (shellWide) 0f else listState.headerRise(headerHeightPx) }
  }

  // The Packs / Designers tab pills: shown below the header, or inside the
  // header row on wide windows.
  val tabsRow: @Composable () -> Unit = {
    Row(
      Modifier
        .fillMaxWidth()
        .then(if (shellWide) Modifier else Modifier
          .background(Color.Black.copy(alpha = 0.9f))
          .padding(top = 12.dp, bottom = 12.dp)),
      horizontalArrangement = Arrangement.spacedBy(8.dp,
        if (shellWide) Alignment.Start else Alignment.CenterHorizontally),
    ) {
      // The first value of each pair is the id stored in state.tab; the list content compares
      // against "packs" and the designers effect against "designers".
      listOf("packs" to "Packs", "designers" to "Designers").forEach { (id, label) ->
        val sel = state.tab == id
        Text(label, modifier = Modifier.clip(RoundedCornerShape(50))
          .background(if (sel) Color.White else Color.White.copy(alpha = 0.10f))
          .clickable {
            // Haptic feedback fires only when the tab actually changes.
            if (!sel) haptics.tick()
            state.tab = id
          }
          .padding(horizontal = 16.dp, vertical = 6.dp),
          color = if (sel) Color.Black else Color.White.copy(alpha = 0.6f),
          fontSize = 14.sp, fontWeight = FontWeight.Medium)
      }
    }
  }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    LazyColumn(Modifier.fillMaxSize(), listState,
      contentPadding = PaddingValues(top = shellHeaderInset + if (shellWide) 0.dp else 60.dp, bottom = shellTabBarInset)) {
      if (state.tab == "packs") {
        // While fresh is null, a 200dp empty box holds the space. An empty list renders nothing
        // for this item.
        item(key = "fresh") {
          val fresh = state.fresh
          if (fresh == null) {
            Box(Modifier.fillMaxWidth().height(200.dp))
          } else if (fresh.isNotEmpty()) {
            FaceRow("Fresh Faces", fresh, nav, onSeeAll = {
              nav.push(ShellScreen.Grid("Fresh Faces", GridSource.Fresh))
            }, source = GridSource.Fresh)
          }
        }
        item(key = "gap") { Spacer(Modifier.height(16.dp)) }
        state.packs.forEachIndexed { i, pack ->
          item(key = "p$i-${pack.title}") {
            FaceRow(pack.title, pack.faces, nav,
              onSeeAll = pack.seeAll?.let { destination -> { nav.push(ShellScreen.Grid(pack.title, destination)) } },
              source = pack.seeAll)
          }
        }
        // The loading row stays while more pages are expected and disappears once packsMore is
        // false, either at the end or after an error.
        if (state.packsMore) {
          item(key = "more") { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Loading…", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
          } }
        }
      } else {
        val designers = state.designers
        if (designers == null) {
          item(key = "dl") { Loading() }
        } else {
          item(key = "pop-h") { DesignerHeader("Most Popular") }
          // first holds the popular list and second the rising list; ranks restart at 1 in each.
          // The key prefixes keep a designer who appears in both lists from clashing.
          designers.first.forEachIndexed { i, designer -> item(key = "pop-${designer.userId}") { DesignerRow(i + 1, designer, nav) } }
          item(key = "ris-h") { DesignerHeader("Rising") }
          designers.second.forEachIndexed { i, designer -> item(key = "ris-${designer.userId}") { DesignerRow(i + 1, designer, nav) } }
        }
      }
      // Any stored error is shown at the end of the list, under either tab.
      state.error?.let { item(key = "err") { Text(it, Modifier.padding(24.dp), color = Color.Red) } }
    }
    // The shell header with the tabs beneath it; both rise together as the list scrolls.
    Column(Modifier.align(Alignment.TopCenter).graphicsLayer { translationY = -headerRisePx() }) {
      ShellHeader(nav = nav, onSearch = { nav.push(ShellScreen.Search()) },
        fade = { headerRisePx() / headerHeightPx },
        inline = if (shellWide) tabsRow else null)
      if (!shellWide) tabsRow()
    }
    if (!shellWide) ShellStatusBarTapGuard(Modifier.align(Alignment.TopCenter))
  }
}

/**
 * Returns at once while a load is in flight or no pages remain, so the two callers never request
 * the same page twice. For example, offset 0 requests (0, 8) and then becomes 8. An error stores
 * its message and ends paging. The finally block clears loadingPacks even on cancellation, so a
 * later call can try again.
 */
internal suspend fun morePacks(state: ExploreState) {
  if (state.loadingPacks || !state.packsMore) return
  state.loadingPacks = true
  try {
    val (rows, more) = ShellApi.packs(state.packsOffset, PACK_PAGE)
    state.packsOffset += PACK_PAGE
    state.packs = state.packs + rows
    state.packsMore = more
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    state.error = e.message
    state.packsMore = false
  } finally {
    state.loadingPacks = false
  }
}

@Composable private fun Loading() {
  Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    ShellSpinner(Modifier.size(28.dp), ShellAccent)
  }
}

@Composable private fun DesignerHeader(title: String) {
  Text(title, Modifier.padding(start = 16.dp, top = 20.dp, bottom = 8.dp),
    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/**
 * Tapping anywhere on the row opens that designer's user screen.
 */
@Composable private fun DesignerRow(rank: Int, d: Designer, nav: ShellNav) {
  Row(Modifier.fillMaxWidth()
    .clickable { nav.push(ShellScreen.User(d.userId, d.username)) }
    .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // Ranks 1 to 3 use a highlight colour; the rest are dimmed.
    Text("$rank", Modifier.width(24.dp),
      color = if (rank <= 3) Color(0xFFFACC15) else Color.White.copy(alpha = 0.6f),
      fontSize = 16.sp, fontWeight = FontWeight.Bold)
    AsyncImage(model = d.avatarUrl, contentDescription = null,
      modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFF1C1C1E)),
      contentScale = ContentScale.Crop)
    Column(Modifier.weight(1f)) {
      Text(d.username, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text("${d.watchCount} watches", color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
    }
    // Shows at most three watch images, each loaded from a URL built from its id.
    d.topWatchIds.take(3).forEach { id ->
      AsyncImage(model = "https://cdn.dialhub.example/watches/$id.webp", contentDescription = null,
        modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFF1C1C1E)),
        contentScale = ContentScale.Crop)
    }
  }
}
