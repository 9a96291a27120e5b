/*
 * Supplies the per-index item body for a lazy leaderboard list. Each call looks up one LeaderEntry
 * and shows its rank, avatar, name and score, and tints the row violet when the entry's userId
 * equals currentUser.second. Tapping a row runs a remembered BattlesLeaderboardOpenUser, which
 * pushes that user's screen onto nav. The list is read by position, so it must stay in step with
 * the item count the lazy list is given.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.util.Locale

class BattlesLeaderboardItemContent(
    private val items: List<LeaderEntry>,
    private val currentUser: Pair<*, *>,
    private val nav: ShellNav,
) {
    /**
     * The index must lie in 0 until items.size, or items[index] throws. The click handler is
     * remembered by nav and entry, so it is rebuilt only when either changes. In the row modifier,
     * clip comes before background, border and clickable, so the fill, outline and ripple all keep
     * the 12dp rounded shape. The last padding sits inside the tappable area.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val entry = items[index]
        // Rows whose user id matches the pair's second value are highlighted.
        val isMe = entry.userId == currentUser.second
        val onClick = remember(nav, entry) { BattlesLeaderboardOpenUser(nav, entry) }
        val rowMod = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                (if (isMe) BattleColors.violet else Color.White)
                    .copy(alpha = if (isMe) 0.18F else 0.04F))
            .border(
                1.dp,
                (if (isMe) BattleColors.violet400 else Color.White)
                    .copy(alpha = if (isMe) 0.5F else 0.08F),
                RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
        Row(
            modifier = rowMod,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ranks 1, 2 and 3 each get a fixed colour. Any other value, including 0 or a negative
            // rank, gets half-transparent white.
            val rankColor = if (entry.rank == 1) Color(4294688548L) else if (entry.rank == 2) Color(4291941851L) else if (entry.rank == 3) Color(4292441862L) else Color.White.copy(alpha = 0.5F)
            // The fixed 36dp width keeps the avatar column aligned whether the rank has one digit
            // or three.
            Text(
                entry.rank.toString(),
                modifier = Modifier.width(36.dp),
                color = rankColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // A 32dp circle filled with a two-stop gradient, which stays visible when no image
            // loads.
            val avatarMod = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(Color(4289222135L), Color(4280640491L))
                    )
                )
            // Box draws its children in order, so a loaded image covers the initial. An empty
            // username gives an empty initial.
            Box(
                modifier = avatarMod,
                contentAlignment = Alignment.Center,
            ) {
                // Initial stays visible under the avatar image until it loads.
                Text(
                    entry.username.take(1).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The image address is built from the userId with a fixed prefix and size suffix.
                // The null description leaves the image out of accessibility.
                AsyncImage(
                    model = "https://cdn.avatars.example/users/" + entry.userId + "_w256.webp",
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                )
            }
            // weight(1f) takes all leftover width, which pushes the score to the row's end. Long
            // names are cut to one line with an ellipsis.
            Text(
                entry.username,
                modifier = Modifier.weight(1.0F).padding(start = 12.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // With no weight the score keeps its natural width, so a wide score narrows the name.
            Text(
                entry.score.toString(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
