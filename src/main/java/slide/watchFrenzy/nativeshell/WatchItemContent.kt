/*
 * Draws one cell of a lazy grid of synced watches: a square thumbnail cropped to a circle, with
 * the title beneath it. The grid passes an index, and the cell looks that index up in the items
 * list it was built with. Tapping the cell calls onPick with that watch, and the cell whose id
 * equals selected gets a blue ring.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

internal class WatchItemContent(
    private val items: List<SyncedWatch>,
    private val onPick: (SyncedWatch) -> Unit,
    private val selected: String?,
) {

    /**
     * The grid calls this once for each cell. The index must lie within items, or the lookup
     * throws IndexOutOfBoundsException.
     */
    @Composable
    fun LazyGridItemScope.invoke(
        index: Int,
    ) {
        items[index].let { w ->
            Column(
                Modifier.clickable { onPick(w) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The selected watch gets a ring around its thumbnail.
                val selectedMod = if (w.id == selected) {
                    Modifier.border(3.dp, Color(0xFF3B82F6), CircleShape)
                } else {
                    // The bare Modifier adds nothing, so then(selectedMod) leaves unselected cells
                    // unchanged. This also covers a null selected.
                    Modifier
                }

                // The image fills the column width at a 1:1 ratio over a dark background. The ring
                // modifier is chained after the clip, so it is drawn on the same circle.
                AsyncImage(
                    w.face.thumbUrl,
                    w.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                        .clip(CircleShape)
                        .background(Color(0xFF1C1C1E))
                        .then(selectedMod),
                )

                // Long titles are cut to one ellipsized line, so every cell keeps the same text
                // height.
                Text(
                    w.title,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
