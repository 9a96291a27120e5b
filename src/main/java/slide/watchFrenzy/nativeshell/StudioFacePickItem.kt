/*
 * Renders the cell at a given index of a lazy grid over a list of StudioDraft entries, showing
 * draft.previewUrl loaded through Coil's AsyncImage above draft.name. Taps go to a
 * StudioFacePickAction built from that draft and both callbacks. StudioFacePickKeyAt,
 * StudioFacePickSpanAt and StudioFacePickContentType look up the same list by index to give each
 * cell its key, span and content type.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * One face cell in the pick grid: the round preview image with the face name below it. Tapping the cell
 * picks the face and closes the sheet.
 */
class StudioFacePickItem(
    private val items: List<StudioDraft>,
    private val onPick: (StudioDraft) -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * As an operator, an instance is called like a function with the grid item scope and an index.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val draft = items[i]
        // Keyed on the draft as well as the callbacks, so a cell that now shows a different draft
        // gets an action for that draft.
        val onPickClick: () -> Unit = remember(onPick, draft, onDismiss) {
            StudioFacePickAction(onPick, draft, onDismiss)
        }
        // The clickable covers the whole column, so the image and the name both respond to taps.
        Column(
            modifier = Modifier.clickable(onClick = onPickClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // fillMaxWidth with aspectRatio(1f) makes a square, e.g. a 96 dp wide cell gets a 96
            // dp tall image; Crop fills it, and the black background shows behind the circular
            // clip until an image is drawn.
            AsyncImage(
                model = draft.previewUrl,
                contentDescription = draft.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .background(Color.Black),
            )
            // One line with an ellipsis keeps long names from making a cell taller than its
            // neighbours.
            Text(
                draft.name,
                color = StudioPalette.foreground,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
