package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Small pieces the browse screens share: the chart's gold, the leaderboard's loading rows, the
// countdown text, the designer card and the home screen's extra prefetch.

/** Gold of the chart's podium and its loading spinner. */
val WatchGold = Color(0xFFFACC15)

/** One line of [text] in [style]; used for the free-today countdown. */
@Composable
fun FlowText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Text(text, modifier, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Leaderboard placeholder while a board loads: shimmering rows shaped like [LeaderRow]. */
@Composable
fun BoardLoadingSkeleton(rows: Int = 6) {
    val t by rememberInfiniteTransition(label = "board").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1300, delayMillis = 200, easing = LinearEasing)), label = "sweep",
    )
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(rows) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0x0AFFFFFF))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(24.dp, 22.dp).clip(RoundedCornerShape(5.dp)).shimmer(t))
                Box(Modifier.padding(start = 32.dp, end = 12.dp).size(44.dp).clip(CircleShape).shimmer(t))
                Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(4.dp)).shimmer(t))
                Box(Modifier.padding(start = 24.dp).size(36.dp, 12.dp).clip(RoundedCornerShape(4.dp)).shimmer(t))
            }
        }
    }
}

/** A designer in a strip: avatar over the name and watch count; tapping opens the profile. */
@Composable
fun DesignerCard(designer: Designer, nav: ShellNav) {
    Column(
        Modifier.width(88.dp).clickable { nav.push(ShellScreen.User(designer.userId, designer.username)) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(76.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0xFFA855F7), Color(0xFF2563EB))))
                .border(2.dp, Color.White.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The initial shows until the avatar covers it.
            Text(designer.username.take(1).uppercase(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            AsyncImage(
                designer.avatarUrl, designer.username,
                Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop,
            )
        }
        Text(
            designer.username, Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            "${designer.watchCount} watch${if (designer.watchCount == 1) "" else "es"}",
            color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp, maxLines = 1,
        )
    }
}

/** Home extras loaded beside the rows: the featured 3D carousel's first pack. */
internal suspend fun prefetchHomeExtras(context: Context) {
    Featured3DFeed.load(context)
}
