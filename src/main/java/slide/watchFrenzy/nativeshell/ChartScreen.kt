/*
 * Shows a chart screen with two modes: a Top 100 list of watch faces for one tier, or a
 * leaderboard hub whose board is picked by the user. Fetched data is cached in the shared
 * ChartState, keyed by tier or by board key, so each key is loaded only while its cache slot is
 * empty. ChartScreen runs the loading effects and builds one LazyColumn. An overlay of the shell
 * header and the chart controls sits above the list, and its measured height sets the list's top
 * inset. ChartTitle and TierButton write the chosen tier back into the state. ChartRow draws one
 * entry and opens or prepares a Preview that carries every face of the current chart.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException

@Composable
fun ChartScreen(state: ChartState, nav: ShellNav) {
  val tier = state.tier
  // Keyed on tier, so switching tiers restarts the effect. A failed load leaves entries[tier]
  // null, so a later run for that tier fetches again.
  LaunchedEffect(tier) {
    if (state.entries[tier] != null) return@LaunchedEffect
    try {
      state.entries[tier] = ShellApi.chart(tier)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Uses toString() when the exception has no message, so the stored error is never null.
      state.errors[tier] = e.message ?: e.toString()
    }
  }
  val list = state.entries[tier]
  val listState = rememberLazyListState()
  // The list state is shared across tiers, so each tier change scrolls back to the first row.
  LaunchedEffect(tier) { listState.scrollToItem(0) }
  // Board hub: load the selected board and the user's own entry once each.
  val hub = state.hub
  // In the "watches" hub this still resolves to the community board, but the effect below returns
  // early.
  val boardSel = if (hub == "creators") state.creatorBoard else state.communityBoard
  LaunchedEffect(hub, boardSel) {
    if (state.hub == "watches") return@LaunchedEffect
    val sel = boardSel
    if (state.boards[sel] == null) {
      val result = try {
        Result.success(ShellApi.leaderboard(sel))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Result.failure(e)
      }
      // A success clears any earlier error for that key, and a failure stores a fixed message
      // instead of the exception text.
      result.onSuccess { state.boards[sel] = it; state.boardErrors.remove(sel) }
        .onFailure { state.boardErrors[sel] = "Couldn't load the leaderboard" }
    }
    // Runs whether or not the board loaded. A null result leaves the slot empty, so the next run
    // for this key asks again.
    if (state.boardMe[sel] == null) ShellApi.leaderboardMe(sel)?.let { state.boardMe[sel] = it }
  }
  // Is null when the host is not a NativeShellActivity; the sign-in callback then does nothing.
  val activity = LocalContext.current as? NativeShellActivity
  val density = LocalDensity.current
  // Pixel value used both to translate the overlay and as the divisor for the header fade.
  val shellHeaderHeightPx = with(density) { shellHeaderHeight.toPx() }
  // Chart hub tabs are sticky separately from the shell header. Their height is
  // measured and used to inset the list.
  var chartControlsHeight by remember { mutableStateOf(0) }
  val cols = chartColumns()
  Box(Modifier.fillMaxSize().background(Color.Black)) {
    // The top padding adds the measured controls height to the shell inset and 8.dp. For example,
    // controls measuring 120 px at density 2 add 60.dp. That height is 0 until the first
    // measurement, so the inset grows after one frame.
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = androidx.compose.foundation.layout.PaddingValues(
        start = 12.dp,
        top =
          shellHeaderInset +
            with(density) { chartControlsHeight.toDp() } +
            8.dp,
        end = 12.dp,
        bottom = shellTabBarInset,
      ),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      state = listState,
    ) {
      if (state.hub == "watches") {
        if (list != null) {
          // Item keys join the tier and the face id, for example "vip-42", so the same face under
          // two tiers never shares a key.
          chartRows(list, cols, { "$tier-${it.face.id}" }) { e, m -> ChartRow(e, list, nav, m) }
        } else if (state.errors[tier] != null) {
          // The error is shown only when no list is cached for this tier, so cached rows win over
          // a stale error.
          item { Text(state.errors[tier]!!, Modifier.padding(24.dp), color = Color.Red) }
        } else {
          item { Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = WatchGold) } }
        }
      } else {
        val isCreators = state.hub == "creators"
        val boards = if (isCreators) CREATOR_BOARDS else COMMUNITY_BOARDS
        // A stored selection that is not one of this hub's boards falls back to the first board,
        // so the first { } on the next line always finds a match.
        val selKey = (if (isCreators) state.creatorBoard else state.communityBoard).takeIf { s -> boards.any { it.key == s } } ?: boards.first().key
        val sel = boards.first { it.key == selKey }
        item("board-head") {
          BoardHeader(
            if (isCreators) "Creators" else "Community Leaderboards",
            if (isCreators) "The most popular creators on WatchMaker" else "The most active WatchMaker members",
            boards, selKey,
          ) { k -> if (isCreators) state.creatorBoard = k else state.communityBoard = k }
        }
        // Passes the cached board, error and own entry for the resolved key, which can be null.
        // Tapping an entry pushes that user's screen.
        boardItems(selKey, sel, state.boards[selKey], state.boardErrors[selKey], state.boardMe[selKey], cols,
          onSignIn = { activity?.signInRequested = true },
        ) { e -> nav.push(ShellScreen.User(e.userId, e.username)) }
      }
    }
    // Overlay headers rise with the list scroll, up to the shell header height.
    Column(
      Modifier.align(Alignment.TopCenter).graphicsLayer {
        // A negative translation moves the whole overlay up by the amount headerRise reports.
        translationY = -listState.headerRise(shellHeaderHeightPx)
      },
    ) {
      ShellHeader(
        nav = nav,
        onSearch = { nav.push(ShellScreen.Search()) },
        fade = { listState.headerRise(shellHeaderHeightPx) / shellHeaderHeightPx },
      )
      // onSizeChanged comes before the padding and background, so the reported height covers the
      // whole controls column and feeds the list inset above.
      Column(
        Modifier
          .fillMaxWidth()
          .onSizeChanged { chartControlsHeight = it.height }
          .background(Color.Black.copy(alpha = 0.9f))
          .padding(horizontal = 12.dp),
      ) {
        // Changing the hub also rekeys the board-loading effect, because hub is one of its keys.
        ChartHubTabs(hub) { state.hub = it }
        // The tier title appears only in the "watches" hub, so the measured controls height, and
        // with it the list inset, changes between hubs.
        if (hub == "watches") ChartTitle(tier) { state.tier = it }
      }
    }
    // Keeps taps on the transparent top safe-area strip from passing through.
    ShellStatusBarTapGuard(Modifier.align(Alignment.TopCenter))
  }
}

/**
 * Shows a gradient "Top 100" heading and a two-button toggle that reports "vip" or "free", the
 * same tier keys used to load and cache charts.
 */
@Composable
private fun ChartTitle(tier: String, onTier: (String) -> Unit) {
  Row(
    Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 10.dp),
    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("Top 100", fontSize = 24.sp, fontWeight = FontWeight.Bold,
      style = TextStyle(brush = Brush.horizontalGradient(listOf(Color(0xFFFACC15), Color(0xFFFB923C), Color(0xFFF87171)))))
    Row(
      Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)).padding(4.dp),
    ) {
      TierButton("Premium", selected = tier == "vip", gradient = listOf(Color(0xFFA855F7), Color(0xFFEC4899))) { onTier("vip") }
      TierButton("Free", selected = tier == "free", gradient = listOf(Color(0xFF22C55E), Color(0xFF10B981))) { onTier("free") }
    }
  }
}

/**
 * Clipping comes before the background and the click, so both the gradient and the ripple stay
 * rounded. Padding comes after clickable, so the touch area includes the padding.
 */
@Composable
private fun TierButton(label: String, selected: Boolean, gradient: List<Color>, onClick: () -> Unit) {
  Text(
    label,
    modifier = Modifier.clip(RoundedCornerShape(8.dp))
      .then(if (selected) Modifier.background(Brush.horizontalGradient(gradient)) else Modifier)
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 6.dp),
    color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
    fontSize = 14.sp, fontWeight = FontWeight.Medium,
  )
}

@Composable
private fun ChartRow(entry: ChartEntry, chart: List<ChartEntry>, nav: ShellNav, modifier: Modifier = Modifier) {
  val face = entry.face
  // Remembered per chart list, so each row's Preview receives all faces of the chart without
  // remapping on every recomposition.
  val rowFaces = remember(chart) { chart.map { it.face } }
  // Presses on the row also prepare the preview.
  val rowPress = remember { MutableInteractionSource() }
  // On each press Release the same Preview the click will push is prepared. Cancelled presses emit
  // no Release, so they prepare nothing.
  LaunchedEffect(rowPress) {
    rowPress.interactions.collect { interaction ->
      if (interaction is PressInteraction.Release) {
        nav.prepare(ShellScreen.Preview(face, rowFaces))
      }
    }
  }
  Row(
    modifier.fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(Color.White.copy(alpha = 0.05f))
      .clickable(interactionSource = rowPress, indication = LocalIndication.current) {
        nav.push(ShellScreen.Preview(face, rowFaces))
      }
      .padding(horizontal = 12.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.width(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      // Positions 1 to 3 are gold; the rest are dimmed white.
      Text("${entry.position}", color = if (entry.position <= 3) WatchGold else Color.White.copy(alpha = 0.7f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
      val (arrow, tone) = when {
        // A movement of 5 shows "▲5" in green and -3 shows "▼3" in red; zero falls to the "-"
        // case.
        entry.movement > 0 -> "▲" + entry.movement to Color(0xFF4ADE80)
        entry.movement < 0 -> "▼" + (-entry.movement) to Color(0xFFF87171)
        else -> "-" to Color.White.copy(alpha = 0.3f)
      }
      Text(arrow, color = tone, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
    Column(Modifier.weight(1f)) {
      Text(buildAnnotatedString {
        append(face.title)
        // Partner faces get a star appended in its own colour span.
        if (face.isPartner) withStyle(SpanStyle(color = Color(0xFFFBBF24))) { append(" ★") }
      }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
      // This click sits inside the row's click, so a tap on the author opens the user and not the
      // preview. It is enabled only when authorId is not blank.
      Row(
        Modifier.padding(top = 2.dp)
          .clickable(enabled = entry.authorId.isNotBlank()) { nav.push(ShellScreen.User(entry.authorId, entry.author)) },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text("by ", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        AsyncImage(entry.avatarUrl, null, Modifier.size(16.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Text(" ${entry.author}", color = Color(0xB360A5FA), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
    // Fixed 120.dp thumbnail on every size class.
    Box(Modifier.width(120.dp)) { FaceCard(face, onPress = { nav.prepare(ShellScreen.Preview(face, rowFaces)) }, onClick = { nav.push(ShellScreen.Preview(face, rowFaces)) }, 120.dp, false) }
  }
}
