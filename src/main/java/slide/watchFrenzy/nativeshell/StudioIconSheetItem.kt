/*
 * Adds one square grid cell per StudioPick to an enclosing lazy grid. Each cell shows the pick's
 * thumbnail, loaded asynchronously, on a dark rounded tile. It must be called from inside a lazy
 * grid's content block, since it extends LazyGridScope.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Icon grid cells of the icon sheet: tapping a cell hands its StudioPick to onPick
// and then dismisses the sheet.

internal fun LazyGridScope.StudioIconSheetItem(items: List<StudioPick>, onPick: (StudioPick) -> Unit, onDismiss: () -> Unit) {
// No key is passed, so the grid identifies cells by position.
items(items) { pick ->
Box(Modifier.aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1F2937))
    .clickable { onPick(pick); onDismiss() }
    .padding(12.dp), contentAlignment = Alignment.Center) {
    // ContentScale.Fit keeps the whole thumbnail visible inside the 12dp inset, and the white tint
    // replaces the image's own colors.
    AsyncImage(model = pick.thumb, contentDescription = pick.label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(Color.White))
}
}
}
