/*
 * Renders leaderboard screens in Jetpack Compose: a three-way section tab strip, a board header
 * with selectable pills, a card for the viewer's own standing, and the ranked rows themselves.
 * boardItems is the entry point for one board inside a lazy list. It always emits the viewer card
 * first, then exactly one of an error message, a loading skeleton, an empty message, or a column
 * heading, the ranked rows and an optional update time. chartRows places rows either one per list
 * item or chunked into equal-width grid rows, using the count that chartColumns derives from
 * screen width. Tab and board selection state lives with the caller and comes back only through
 * the onPick callbacks.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Each entry's key is what BoardHeader compares against the active selection. The first entry's
 * helper text is the fallback when no key matches.
 */
val CREATOR_BOARDS = listOf(
    BoardConfig("most_collected", "Most Collected", "Unique collectors",
        "Creators ranked by how many distinct people have at least one of their faces installed. Rewards reach over volume.",
        "Publish a face that someone installs to enter the rankings."),
    BoardConfig("most_faces", "Most Faces", "Published faces",
        "Number of watch faces the creator has published in their catalog.",
        "Publish your first face to appear here."),
    BoardConfig("most_shared", "Most Shared", "Total shares",
        "Creators whose faces have been shared the most. Rewards work that gets passed around.",
        "Publish a face that someone shares to appear here."),
)

/**
 * Follows the same shape as the creator boards, and the same header matching and fallback apply.
 */
val COMMUNITY_BOARDS = listOf(
    BoardConfig("collectors", "Biggest Collection", "Unique faces",
        "Users ranked by the number of different faces they've installed on their watch.",
        "Install a face to start your collection."),
    BoardConfig("streak", "Longest Streak", "Days in a row",
        "Longest run of consecutive days a user installed a face. Lifetime best, not current streak.",
        "Install a face two days in a row to start a streak."),
    BoardConfig("shares", "Most Shared", "Shares",
        "Number of times the user has tapped Share on a watch face.",
        "Share a face you love and you'll show up here."),
)

/**
 * Only the active tab's underline uses this gradient. Inactive underlines are drawn transparent
 * instead.
 */
private val PurpleFuchsia = Brush.horizontalGradient(listOf(Color(0xFFC084FC), Color(0xFFE879F9)))

/**
 * Shows three equal-width tabs with fixed keys. A tap always calls onPick with the tab's key, even
 * on the tab that is already selected, but the haptic tick fires only when switching to a
 * different tab.
 */
@Composable
fun ChartHubTabs(selected: String, onPick: (String) -> Unit) {
    val haptics = rememberHaptics()
    Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // If selected matches none of these three keys, every tab renders in its inactive
            // style.
            listOf("watches" to "Watches", "creators" to "Creators", "community" to "Community").forEach { (k, label) ->
                val active = k == selected
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { if (!active) haptics.tick(); onPick(k) }
                        .padding(top = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(label, color = if (active) Color.White else Color.White.copy(alpha = 0.5f),
                        fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // The inactive underline is still a 2dp box, only filled with a transparent
                    // gradient, so the label does not jump vertically when selection changes.
                    Box(
                        Modifier.padding(top = 10.dp).width(56.dp).height(2.dp).clip(CircleShape)
                            .background(
                                if (active) PurpleFuchsia
                                else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                            )
                    )
                }
            }
        }
        // This hairline spans the full width under all tabs and is drawn regardless of selection.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.15f)))
    }
}

/**
 * Draws the gradient title, the subtitle, one pill per board and the helper text of the active
 * board. boards must not be empty, because the helper fallback calls first() on it.
 */
@Composable
fun BoardHeader(
    title: String,
    subtitle: String,
    boards: List<BoardConfig>,
    active: String,
    onPick: (String) -> Unit,
) {
    val haptics = rememberHaptics()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            title,
            style = TextStyle(
                brush = Brush.horizontalGradient(
                    listOf(Color(0xFFFACC15), Color(0xFFFB923C), Color(0xFFF87171))
                )
            ),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp, bottom = 20.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            boards.forEach { b ->
                val isActive = b.key == active
                // The active pill gets the gradient fill and no border, while inactive pills get a
                // faint fill plus a 1dp outline. As with the tabs, onPick runs on every tap but
                // the haptic tick only on a change.
                Text(
                    b.label, color = if (isActive) Color.White else Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (isActive) Modifier.background(
                                Brush.horizontalGradient(listOf(Color(0xFF9333EA), Color(0xFFD946EF)))
                            ) else Modifier.background(Color.White.copy(alpha = 0.04f))
                                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                        )
                        .clickable { if (!isActive) haptics.tick(); onPick(b.key) }
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
        }
        // If active matches no board key, for example before a selection exists, the first board's
        // helper text is shown instead.
        val helper = boards.firstOrNull { it.key == active }?.helper ?: boards.first().helper
        Text(
            helper, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp),
        )
    }
}

/**
 * Chooses one of four layouts in order. A null me shows a blank 72dp placeholder. A signed-out
 * viewer gets a clickable sign-in prompt. A signed-in viewer without a rank sees the board's
 * unranked text. Otherwise the viewer's rank, tier message and score are shown.
 */
@Composable
fun YourRankCard(me: BoardMe?, board: BoardConfig, onSignIn: () -> Unit) {
    val eyebrow: @Composable (String) -> Unit = { text ->
        Text(text.uppercase(), color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, letterSpacing = 1.sp)
    }
    val shape = RoundedCornerShape(16.dp)
    when {
        me == null -> Box(
            Modifier.fillMaxWidth().height(72.dp).clip(shape).background(Color.White.copy(alpha = 0.03f))
        )
        !me.signedIn -> Row(
            Modifier.fillMaxWidth().clip(shape)
                .background(Color.White.copy(alpha = 0.04f))
                .border(1.dp, Color.White.copy(alpha = 0.1f), shape)
                .clickable(onClick = onSignIn)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                eyebrow("Your stats")
                // A positive score while signed out picks the "claim your spot" wording. Zero or
                // less picks the "see where you stand" wording.
                Text(
                    if (me.score > 0L) "Sign in to claim your spot on the board" else "Sign in to see where you stand",
                    color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp,
                )
            }
            Text(
                "Sign in →", color = Color(0xFFD8B4FE), fontSize = 14.sp,
                fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 12.dp),
            )
        }
        me.rank == null -> Column(
            Modifier.fillMaxWidth().clip(shape).background(Color.White.copy(alpha = 0.03f))
                .border(1.dp, Color.White.copy(alpha = 0.1f), shape)
                .padding(16.dp)
        ) {
            eyebrow("Your rank")
            Text(board.unranked, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        else -> {
            // This branch runs only when rank is non-null, so the fallback to 0 only satisfies the
            // type checker.
            val rank = me.rank ?: 0
            // The tiers are cumulative. Rank 2 is podium and top 100, rank 57 is only top 100, and
            // rank 250 is neither. Background, border, number colour and message all follow the
            // same three-way split.
            val podium = rank <= 3
            val top100 = rank <= 100
            val bg = when {
                podium -> Brush.linearGradient(
                    listOf(Color(0x2EEAB308), Color(0x1AF59E0B), Color(0x0FF97316))
                )
                top100 -> Brush.linearGradient(
                    listOf(Color(0x2E9333EA), Color(0x1AA855F7), Color(0x0FD946EF))
                )
                else -> Brush.linearGradient(listOf(Color(0x0AFFFFFF), Color(0x0AFFFFFF)))
            }
            val border = when {
                podium -> Modifier.border(1.dp, Color(0x33FACC15), shape)
                top100 -> Modifier.border(1.dp, Color(0x33C084FC), shape)
                else -> Modifier.border(1.dp, Color.White.copy(alpha = 0.1f), shape)
            }
            Row(
                Modifier.fillMaxWidth().clip(shape).background(bg).then(border)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.widthIn(min = 56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    eyebrow("You")
                    Text(
                        "$rank",
                        color = when {
                            podium -> Color(0xFFFDE047)
                            top100 -> Color(0xFFD8B4FE)
                            else -> Color.White.copy(alpha = 0.8f)
                        },
                        fontSize = 30.sp, fontWeight = FontWeight.Bold,
                    )
                    // The "of N" line appears only for a positive total. %,d groups digits by the
                    // default locale, so 12345 prints as 12,345 in an English locale.
                    if (me.total > 0L) {
                        Text("of ${"%,d".format(me.total)}", color = Color.White.copy(alpha = 0.4f),
                            fontSize = 10.sp)
                    }
                }
                Text(
                    when {
                        podium -> "You're on the podium"
                        top100 -> "You're in the top 100"
                        else -> "Keep going to break the top 100"
                    },
                    color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Column(horizontalAlignment = Alignment.End) {
                    // The full score is printed here with grouping, unlike the compact form used
                    // in leaderboard rows.
                    Text("%,d".format(me.score), color = Color.White, fontSize = 24.sp,
                        fontWeight = FontWeight.Bold)
                    Text(board.scoreLabel.uppercase(), color = Color.White.copy(alpha = 0.4f),
                        fontSize = 10.sp, letterSpacing = 1.sp)
                }
            }
        }
    }
}

/**
 * Shortens large scores for rows. 2_000_000 formats to "2.0M" and then to "2M", 1_200_000 gives
 * "1.2M", 15_000 gives "15K", and 9_999 stays "9,999" because the K form only starts at 10_000.
 */
private fun boardCompact(n: Long): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0).replace(".0M", "M")
    n >= 10_000 -> "%.1fK".format(n / 1_000.0).replace(".0K", "K")
    else -> "%,d".format(n)
}

/**
 * Indexed by rank minus one, so any entry that reaches a podium branch must have a rank from 1 to
 * 3.
 */
private val MEDALS = listOf(Color(0xFFFACC15), Color(0xFFCBD5E1), Color(0xFFB45309))
/**
 * Eight avatar backgrounds, chosen by the username's first character code modulo eight. 'A' is 65,
 * and 65 % 8 = 1 picks the second colour. An empty username falls back to code 0 and the first
 * colour.
 */
private val AVATAR_COLORS = listOf(
    0xFFBE123C, 0xFF1D4ED8, 0xFF047857, 0xFF6D28D9, 0xFFB45309, 0xFF0E7490, 0xFFBE185D, 0xFF0F766E,
).map { Color(it) }

/**
 * Draws one ranked entry: the rank with optional movement, a coloured avatar with an initial and a
 * remote image, the name with a YOU badge for the viewer, and the compact score. The whole row
 * calls onOpen when tapped.
 */
@Composable
fun LeaderRow(
    e: BoardEntry,
    showMovement: Boolean,
    isViewer: Boolean,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val podium = e.rank <= 3
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    if (isViewer) listOf(
                        Color(0x38A855F7),
                        Color(0x29A855F7),
                        Color(0x1AD946EF),
                    ) else listOf(Color(0x0AFFFFFF), Color(0x0AFFFFFF))
                )
            )
            .then(
                when {
                    // The viewer outline wins over the first-place outline, so a viewer ranked
                    // first gets only the viewer border.
                    isViewer -> Modifier.border(1.dp, Color(0x66C084FC), shape)
                    e.rank == 1 -> Modifier.border(1.dp, Color(0x4DFACC15), shape)
                    else -> Modifier
                }
            )
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "${e.rank}",
                color = if (podium) MEDALS[e.rank - 1] else Color.White.copy(alpha = 0.7f),
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // delta is the previous rank minus the current one, so a positive value means the
            // entry climbed. Previous 7 and now 4 shows ▲3, previous 2 and now 5 shows ▼3. An
            // entry with no previous rank shows nothing even when movement is enabled.
            if (showMovement) {
                e.previousRank?.let { prev ->
                    val delta = prev - e.rank
                    when {
                        delta > 0 -> Text("▲$delta", color = Color(0xFF4ADE80), fontSize = 11.sp)
                        delta < 0 -> Text("▼${-delta}", color = Color(0xFFF87171), fontSize = 11.sp)
                        else -> Text("–", color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp)
                    }
                }
            }
        }
        Box(Modifier.padding(start = 16.dp, end = 12.dp)) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(AVATAR_COLORS[(e.username.firstOrNull()?.code ?: 0) % AVATAR_COLORS.size])
                    .then(
                        if (podium) Modifier.border(2.dp, MEDALS[e.rank - 1].copy(alpha = 0.6f), CircleShape)
                        else Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The initial is drawn first and the image is stacked above it at full size. Once
                // the image paints, it covers the letter.
                Text(e.username.take(1).uppercase(), color = Color.White,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold)
                AsyncImage(
                    model = "https://cdn.watchfaces.example/users/${e.userId}_w256.webp",
                    contentDescription = e.username,
                    modifier = Modifier.matchParentSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            // The crown is aligned to the avatar's top centre and pushed 12dp upward, so it sits
            // above the circle for first place only.
            if (e.rank == 1) {
                Text("👑", fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (-12).dp))
            }
        }
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long name shrink and end in an ellipsis, while still
            // leaving room for the YOU badge beside it.
            Text(
                e.username, color = Color.White, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (isViewer) {
                Text(
                    "YOU", color = Color(0xFFE9D5FF), fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(start = 8.dp).clip(CircleShape)
                        .background(Color(0x4DA855F7))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Text(
            boardCompact(e.score), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/** Number of board columns that fit the current screen width, at least one. */
@Composable
fun chartColumns(): Int {
    val cfg = LocalConfiguration.current
    // Integer division with the result floored at one. A 360dp screen gives 344 / 328 = 1 column,
    // 700dp gives 684 / 328 = 2, and 1000dp gives 984 / 328 = 3.
    return ((cfg.screenWidthDp - 16) / 328).coerceAtLeast(1)
}

/**
 * With one column, each element is its own lazy item keyed by key(element). With more columns, the
 * list is chunked and each chunk becomes one item keyed by its first element, so keys must be
 * unique across the list.
 */
fun <T> LazyListScope.chartRows(
    list: List<T>,
    cols: Int,
    key: (T) -> String,
    row: @Composable (T, Modifier) -> Unit,
) {
    if (cols == 1) {
        items(list.size, key = { key(list[it]) }) { row(list[it], Modifier) }
    } else {
        val chunks = list.chunked(cols)
        items(chunks.size, key = { key(chunks[it].first()) }) { i ->
            val cells = chunks[i]
            // The intrinsic-minimum height together with fillMaxHeight on each cell makes every
            // cell in a grid row as tall as the tallest one.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                cells.forEach { c -> row(c, Modifier.weight(1f).fillMaxHeight()) }
                // Spacers pad the final chunk to full width. Seven entries in three columns chunk
                // as 3, 3, 1, and the last row gets two spacers so its lone cell keeps one third
                // of the width.
                repeat(cols - cells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * data holds the entries, the viewer's user id and an update timestamp string, and null means
 * still loading. Every item key is prefixed with key, so several boards can share one lazy list
 * without key clashes.
 */
fun LazyListScope.boardItems(
    key: String,
    board: BoardConfig,
    data: Triple<List<BoardEntry>, String?, String?>?,
    error: String?,
    me: BoardMe?,
    cols: Int,
    onSignIn: () -> Unit,
    onOpen: (BoardEntry) -> Unit,
) {
    item(key = "me-$key") {
        Box(Modifier.padding(bottom = 6.dp)) { YourRankCard(me, board, onSignIn) }
    }
    // An error takes precedence, so it shows even when data is already present.
    if (error != null) {
        item(key = "err-$key") {
            Text(
                error, color = Color(0xFFF87171), textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(48.dp)
            )
        }
    } else if (data == null) {
        item(key = "load-$key") { BoardLoadingSkeleton() }
    } else if (data.first.isEmpty()) {
        item(key = "empty-$key") {
            Text(
                "Nothing here yet", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth().padding(48.dp),
            )
        }
    } else {
        val (list, viewerUserId, updatedAt) = data
        // Movement arrows are enabled for the whole board as soon as any entry has a previous
        // rank.
        val showMovement = list.any { it.previousRank != null }
        item(key = "col-$key") {
            Text(
                board.scoreLabel.uppercase(), color = Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp, letterSpacing = 1.2.sp, textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Row keys combine the board key and the user id. Two entries with the same user id would
        // produce duplicate lazy list keys, which the lazy list does not allow.
        chartRows(list, cols, key = { "$key-${it.userId}" }) { entry, mod ->
            LeaderRow(entry, showMovement, viewerUserId != null && entry.userId == viewerUserId, mod) { onOpen(entry) }
        }
        updatedAt?.let { iso ->
            item(key = "upd-$key") {
                // Instant.parse expects an ISO-8601 instant. The result is shown in the device's
                // time zone, with month names from the default locale. If parsing or formatting
                // throws, the raw string is shown after "Updated" instead.
                val label = "Updated " + runCatching {
                    Instant.parse(iso).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
                }.getOrDefault(iso)
                Text(
                    label, color = Color.White.copy(alpha = 0.3f), fontSize = 12.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        }
    }
}
