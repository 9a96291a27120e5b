package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/** The current time, ticking every [intervalMs]. */
@Composable
fun rememberNow(intervalMs: Long): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(intervalMs) {
        while (true) {
            delay(intervalMs)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/** "Next battle in 2d 4h" (or "in 3h 12m" under a day) until the next Monday 12:00 UTC. */
fun nextBattleLabel(now: Long): String {
    val ms = nextBattleOpenAt(now) - now
    val d = ms / 86_400_000
    val h = (ms % 86_400_000) / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    return if (d > 0) "Next battle in ${d}d ${h}h" else "Next battle in ${h}h ${m}m"
}

/** The Battles wordmark. */
@Composable
fun BattlesLogo() {
    Column {
        Text("BATTLES", color = BattleColors.violet300, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 0.2.em)
        Text("Weekly face-off", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/** The "VS" between two entrants, [size] in sp. */
@Composable
fun VsText(size: Int) {
    Text("VS", color = BattleColors.amber300, fontSize = size.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
}

/** A battle entrant's face: its thumbnail in a square, clipped round. */
@Composable
fun BattleThumb(face: Face, modifier: Modifier = Modifier) {
    AsyncImage(
        face.thumbUrl,
        contentDescription = face.title,
        modifier = modifier.aspectRatio(1f).clip(CircleShape).background(Color(0xFF1C1C1E)),
        contentScale = ContentScale.Crop,
    )
}

/** One Battles leaderboard row; the viewer's own row ([viewerId]) is highlighted. */
@Composable
fun LazyItemScope.LbRow(entry: LeaderEntry, viewerId: String?, nav: ShellNav) {
    val row = remember(entry, viewerId, nav) { BattlesLeaderboardItemContent(listOf(entry), entry to viewerId, nav) }
    row.content(this, 0)
}
