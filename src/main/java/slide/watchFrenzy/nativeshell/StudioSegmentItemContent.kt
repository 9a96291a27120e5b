package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import slide.watchFrenzy.DevFeatures

/** `items` body for the border/bar segment grid: one image cell per
 *  [StudioSegmentPreset]. The per-cell tap closure is a `remember` so
 *  recomposition reuses it. */
internal class StudioSegmentItemContent(
    private val items: List<Any?>,
    private val onPick: (StudioSegmentPreset) -> Unit,
    private val onDismiss: () -> Unit,
    private val kind: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws unless every element is a StudioSegmentPreset.
        val item = items[index] as StudioSegmentPreset
        // Rebuilt only when the callback, the item or the dismiss lambda changes; the pick is
        // reported before dismissing.
        val onCell = remember(onPick, item, onDismiss) {
            {
                onPick(item)
                onDismiss()
            }
        }
        // The preset image is loaded from the server the app points at.
        AsyncImage(
            model = DevFeatures.serverURL + item.src,
            contentDescription = item.name,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(StudioPalette.background)
                .clickable(onClick = onCell)
                .padding(12.dp)
                .fillMaxWidth()
                .height(if (kind == "bar") 44.dp else 84.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
