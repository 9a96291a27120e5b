/*
 * Draws one tile of the add-option grid: a rounded, clickable column with an icon above a one-line
 * label. Tapping the tile sends that tile's option to onPick.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The grid calls this once per cell with the cell's index. The index is looked up directly in
 * items, so items must be the same list the grid was sized from.
 */
internal class StudioAddLayerSheetItem(
    private val items: List<StudioAddOption>,
    private val onPick: (StudioAddOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException. The scope argument is never
        // read.
        val opt = items.get(index)

        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(addSheetTile)
                .clickable {
                    // The callback passes the option that was read for this cell during
                    // composition, so tapping index 2 reports items[2].
                    onPick(opt)
                }
                .padding(top = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Options with a drawable icon show it; the rest fall back to a text glyph
            val icon = insertIcons.get(opt.label)
            if (icon != null) {
                // The image has a null content description; the label below it carries the text.
                Image(painterResource(icon), null, modifier = Modifier.size(48.dp))
            } else {
                // A height of 48.dp matches the image size, so labels line up whether a tile shows
                // a drawable or a glyph.
                Text(
                    text = studioIconGlyph(opt.icon),
                    modifier = Modifier.height(48.dp),
                    color = StudioPalette.accent,
                    fontSize = 30.sp,
                )
            }

            // A long label is cut to one line with an ellipsis, and 4.dp of side padding keeps it
            // off the tile edges.
            Text(
                text = opt.label,
                modifier = Modifier.padding(
                    start = 4.dp,
                    top = 12.dp,
                    end = 4.dp,
                ),
                color = StudioPalette.foreground,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
