/*
 * Draws one collection as a rounded 16:9 banner card inside a lazy list. Tapping the card pushes a
 * Grid screen titled with the collection's name and fed from its slug. The card's layers paint in
 * order: the cropped banner image, a darkening gradient, then the name and face count at the
 * bottom left.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

class UserScreenProfileItem(
    private val items: List<ProfileCollection>,
    private val nav: ShellNav,
) {

    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items, otherwise this lookup throws.
        val c = items[i]
        // At a width of 300dp, the 16:9 ratio gives a height of 300 × 9 / 16 = 168.75dp. The clip
        // and the border use the same 16dp shape, so the outline follows the clipped corners.
        Box(
            Modifier
                .width(300.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                .clickable(onClick = remember(nav, c) { { nav.push(ShellScreen.Grid(c.name, GridSource.Collection(c.slug))) } }),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the whole card and trims any overflow. The description is null because
            // the name is drawn as text below.
            AsyncImage(
                model = c.banner,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The gradient stays transparent down to 45% of the height, about 76dp on a 168.75dp
            // card. Below that it darkens to 80% black at the bottom edge, behind the white text.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.45f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.8f),
                    )
                )
            )
            Column(
                Modifier.align(Alignment.BottomStart).padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is limited to one ellipsized line, so a long name can't push the count
                // line down.
                Text(
                    c.name,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${c.count} watch faces",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            }
        }
    }
}
