/*
 * Two Battles composables: a home-screen banner and a leaderboard screen. The banner asks
 * BattlesCache to refresh whenever BattlesRefresh.version changes, then reads the cached week and
 * picks one of three layouts: winner artwork once a winner is found, two thumbs split by VS text
 * when the active round has exactly two entrants, or rows of up to four thumbs otherwise. Tapping
 * the banner pushes ShellScreen.Battles. The leaderboard keeps the selected board key in state and
 * fetches that board from BattlesApi each time the key changes. Its list shows an error, loading,
 * empty or ranked-rows state.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Home-screen Battles banner. Hidden while there is no week or it is still draft/locked. */
@Composable
fun HomeBattlesBanner(nav: ShellNav) {
    // The context is captured before any early return so the refresh effect below can use it.
    val context = LocalContext.current
    // Refresh the cache whenever BattlesRefresh.version changes.
    val tick = BattlesRefresh.version
    // The effect sits above the early returns, so it is registered and the refresh still runs
    // while the banner draws nothing. Keying it on tick restarts the refresh on each version
    // change, and it also runs on first composition.
    LaunchedEffect(tick) { BattlesCache.refresh(context) }
    val data = BattlesCache.data ?: return
    val week = data.week ?: return
    if (week.state == "draft" || week.state == "locked") return
    // now drives both the countdown and nextBattleLabel, so the subtitle changes only when
    // rememberNow yields a new value.
    val now = rememberNow(30_000)

    // winner is found by matching each match side's face id against week.winnerItemId. If the week
    // is revealed but no side matches, winner stays null and the banner falls back to the
    // logo-and-thumbs layout.
    val revealed = week.state == "revealed"
    val winner = if (!revealed) null else
        data.matches.flatMap { listOf(it.left, it.right) }.firstOrNull { it.face.id == week.winnerItemId }
    // A null activeRound gives an empty list, so allEntrants is empty and the grid branch draws no
    // rows.
    val roundMatches = week.activeRound?.let { data.round(it) } ?: emptyList()
    val allEntrants = roundMatches.flatMap { listOf(it.left, it.right) }

    // The winner's own title wins over every round label. "This week's winner" appears only when
    // the week is revealed but no winner face was found.
    val title = winner?.face?.title
        ?: when {
            revealed -> "This week's winner"
            week.activeRound == "qf" -> "Vote now · Quarter Final"
            week.activeRound == "sf" -> "Vote now · Semi Final"
            week.activeRound == "f" -> "Vote now · The Final"
            else -> "Battles is live"
        }
    val sub = when {
        revealed -> nextBattleLabel(now)
        else -> {
            // The countdown uses only the first match's closesAt. For example, 5,400,000 ms left
            // gives h=1 and m=30, so "1h 30m left". 59,999 ms gives "0m left". A past close is
            // coerced to 0, which also shows "0m left".
            val closes = roundMatches.firstOrNull()?.closesAt
            if (closes != null) {
                val ms = (closes - now).coerceAtLeast(0)
                val h = ms / 3_600_000
                val m = (ms % 3_600_000) / 60_000
                buildString { if (h > 0) append("${h}h "); append("${m}m left") }
            } else "Tap to vote"
        }
    }

    // The winner layout skips the gradient and border because the artwork fills the card. The
    // clickable comes after the clip, so its ripple stays inside the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (winner != null) Modifier
                else Modifier
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF2E1065).copy(alpha = 0.7f), Color(0xFF111827), Color.Black)
                        )
                    )
                    .border(1.dp, BattleColors.violet.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            )
            .clickable { nav.push(ShellScreen.Battles) }
    ) {
        // Padding is 0 with a winner so the artwork runs edge to edge. The text row below then
        // adds its own padding to compensate.
        Column(
            Modifier.padding(if (winner != null) 0.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The logo shows only in the non-winner layouts.
            if (winner == null) BattlesLogo()
            if (winner != null) {
                // Winner artwork with the winning thumb laid over it.
                Box(Modifier.fillMaxWidth().aspectRatio(1.0996563f)) {
                    AsyncImage(
                        model = BattlesApi.asset("battles_winner-sm.webp"),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                    // The thumb side is 0.92 × 0.62 = 57.04% of the width, centred horizontally.
                    // Its top is 0.54·height − 0.46·wrapW, so its centre sits at 54% of the
                    // height. At 300dp wide, the height is about 272.8dp, the thumb is 171.12dp, x
                    // is 64.44dp and y is about 61.76dp.
                    BoxWithConstraints(
                        Modifier.fillMaxSize()
                    ) {
                        val wrapW = maxWidth * 0.62f
                        BattleThumb(
                            winner.face,
                            Modifier
                                .size(wrapW * 0.92f)
                                .offset(x = (maxWidth - wrapW * 0.92f) / 2, y = maxHeight * 0.54f - wrapW * 0.46f)
                        )
                    }
                }
            } else if (allEntrants.size == 2) {
                // Two contenders side by side.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both thumbs take weight 1f, so they split equally the width left after the
                    // padded VS box.
                    BattleThumb(
                        allEntrants[0].face,
                        Modifier
                            .weight(1f)
                            .border(2.dp, BattleColors.violet.copy(alpha = 0.4f), CircleShape)
                    )
                    Box(Modifier.padding(horizontal = 16.dp)) { VsText(34) }
                    BattleThumb(
                        allEntrants[1].face,
                        Modifier
                            .weight(1f)
                            .border(2.dp, BattleColors.violet.copy(alpha = 0.4f), CircleShape)
                    )
                }
            } else {
                // Eight entrants make two rows of four. Six make a row of four and a row of two.
                // Because every thumb is weighted 1f, the two thumbs in a short row each take half
                // the width and come out larger than those in a full row.
                allEntrants.chunked(4).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach {
                            BattleThumb(
                                it.face,
                                Modifier
                                    .weight(1f)
                                    .border(2.dp, BattleColors.violet.copy(alpha = 0.4f), CircleShape)
                            )
                        }
                    }
                }
            }
            // Horizontal and bottom padding is needed only with a winner, because the enclosing
            // column is unpadded in that layout.
            Row(
                Modifier.padding(if (winner != null) PaddingValues(16.dp, 0.dp, 16.dp, 16.dp) else PaddingValues(0.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighting the text column lets the title and subtitle take the leftover width
                // and ellipsize, which keeps the arrow pinned at the end.
                Column(Modifier.weight(1f)) {
                    if (winner != null) {
                        Text("WINNER", color = BattleColors.amber300, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 0.3.em)
                    }
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(sub, color = BattleColors.violet300.copy(alpha = 0.8f), fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(26.dp), tint = BattleColors.violet300.copy(alpha = 0.7f))
            }
        }
    }
}

/** Battles Leaderboard — Perfect Runs / Longest Streak. */
@Composable
fun BattlesLeaderboardScreen(nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // Haptics fire only when switching to a different board pill.
    val haptics = rememberHaptics()
    // Back presses are routed to onBack only while active is true.
    BackHandler(active, onBack)
    // Each triple holds the board key, the pill label and the column header. Every key must also
    // appear in sublines, because the subline Text uses !! on that lookup.
    val boards = listOf(
        Triple("battles", "Perfect Runs", "Perfect weeks"),
        Triple("battles_streak", "Longest Streak", "Weeks in a row")
    )
    val sublines = mapOf(
        "battles" to "Lifetime Perfect Runs — weeks where a user predicted QF + SF + F all correctly.",
        "battles_streak" to "Longest run of consecutive Perfect Run weeks. Lifetime best, not current."
    )
    // Each tab loads its own board — switching refetches and resets the result.
    var which by remember { mutableStateOf("battles") }
    // Keying remember on which discards the old result when the tab changes, so the new board
    // shows "Loading..." until its own fetch finishes. The pair's first element is the entry list;
    // its second is passed through to LbRow.
    var cached by remember(which) { mutableStateOf<Pair<List<LeaderEntry>, String?>?>(null) }
    // The error flag is reset per board in the same way, so one failed board does not mark the
    // other as failed.
    var error by remember(which) { mutableStateOf(false) }
    // Keying the effect on which cancels any fetch still running for the previous board and starts
    // one for the new key. A failure sets only the error flag and leaves cached null.
    LaunchedEffect(which) {
        runCatching { BattlesApi.leaderboard(which) }
            .onSuccess { cached = it }
            .onFailure { error = true }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp)
        ) {
            item {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(Modifier.fillMaxWidth().height(44.dp)) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack, "Back",
                            Modifier
                                .align(Alignment.CenterStart)
                                .clip(CircleShape)
                                .clickable(onClick = onBack)
                                .padding(8.dp)
                                .size(24.dp),
                            tint = Color.White
                        )
                    }
                    Text("🏆", fontSize = 30.sp)
                    Text("Battles Leaderboard", color = BattleColors.amber300, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    Text("Top Perfect Run runners on this platform", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp, bottom = 20.dp))

                    // Board switcher pills (gradient on active).
                    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The header text is skipped here; it is only used above the ranked rows.
                        for ((key, label, _) in boards) {
                            val on = key == which
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (on) Brush.horizontalGradient(listOf(Color(0xFF9333EA), Color(0xFFD946EF)))
                                        else Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.04f), Color.White.copy(alpha = 0.04f)))
                                    )
                                    .clickable { if (!on) haptics.tick(); which = key }
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    label,
                                    color = if (on) Color.White else Color.White.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                    Text(
                        sublines[which]!!,
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 12.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Copying the delegated state into a local val allows the null check and smart cast in
            // the branches below.
            val board = cached
            // Error is checked before loading, so a failed fetch never shows "Loading..."
            // indefinitely. An empty list shows "No runs yet." instead of a bare header.
            if (error) item { Text("Could not load the leaderboard.") }
            else if (board == null) item { Text("Loading...") }
            else if (board.first.isEmpty()) item { Text("No runs yet.") }
            else {
                item {
                    // The column header is the third element of the triple whose key matches the
                    // selected board, shown uppercase.
                    Text(
                        boards.first { it.first == which }.third.uppercase(),
                        color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, letterSpacing = 0.12.em,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        textAlign = TextAlign.End
                    )
                }
                // Keying rows by userId keeps item identity stable across recompositions. userId
                // must be unique within a board, because LazyColumn rejects duplicate keys.
                items(board.first, key = { it.userId }) { e ->
                    LbRow(e, board.second, nav)
                }
            }
        }
    }
}
