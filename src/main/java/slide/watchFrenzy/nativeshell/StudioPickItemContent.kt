/*
 * Renders one lazy-grid cell for the entry at a given index, treating each untyped list entry as a
 * StudioPick. Tapping the cell reports the pick through onPick and then calls onDismiss. The image
 * comes from the pick's thumb when present, otherwise from a catalog URL built from its image,
 * with a one-line label beneath.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** `items` body for the catalog pick grid: one cell per [StudioPick], with
 *  its image and label. The per-item tap closure is a `remember` so
 *  recomposition reuses it. */
internal class StudioPickItemContent(
    private val items: List<Any?>,
    private val onPick: (StudioPick) -> Unit,
    private val onDismiss: () -> Unit,
    private val icons: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast fails at runtime if the entry at index is not a StudioPick, so every item
        // passed in must be one.
        val pick = items[index] as StudioPick
        val cell = Modifier.clip(RoundedCornerShape(14.dp)).background(StudioPalette.background)
        // Keyed on onPick, pick and onDismiss, so a new closure is built only when one of them
        // changes.
        val onCell = remember(onPick, pick, onDismiss) {
            {
                onPick(pick)
                onDismiss()
            }
        }
        Column(
            cell.clickable(onClick = onCell).padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image spans the cell width and is 40.dp tall when icons is true, otherwise
            // 64.dp.
            val cellImg = Modifier.fillMaxWidth().height(if (icons) 40.dp else 64.dp)
            if (pick.thumb != null) {
                AsyncImage(pick.thumb, pick.label, modifier = cellImg, contentScale = ContentScale.Fit)
            } else {
                // If the pick has neither thumb nor image, the model passed here is null.
                AsyncImage(
                    pick.image?.let { StudioCatalog.url(it) }, pick.label,
                    modifier = cellImg, contentScale = ContentScale.Fit,
                )
            }
            // Long labels are cut to one line ending in an ellipsis.
            Text(
                pick.label,
                modifier = Modifier.padding(top = 6.dp),
                color = StudioPalette.muted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
