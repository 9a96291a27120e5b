/*
 * Renders one picker cell from a face list, the currently selected ids and a change callback given
 * at construction, reading the face at the given index and treating it as selected when its id is
 * in the list. A tap never changes this object's state; it passes a new id list to onChange. The
 * border and badge only change once the caller passes an updated selection to a new instance.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Grid cell for the watch-faces picker. A tappable 1:1 thumbnail with a
// transparent border, switching to the purple accent border plus a purple
// check badge once the watch face is selected; tapping the cell toggles it.
internal class CollectionEditorWatchPickerItem(
    private val items: List<Face>,
    private val selected: List<String>,
    private val onChange: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the grid's item count has to match items.size.
        val face = items[index]
        val contains = selected.contains(face.id)
        // Keying on selected rebuilds the lambda whenever the selection changes; without that key
        // it would toggle against a stale list.
        val onClick = remember(onChange, selected, face) {
            {
                // Removal drops only the first matching id, and addition appends, so ids keep tap
                // order: with ["a"], tapping b gives ["a","b"], then tapping a gives ["b"].
                onChange(if (face.id in selected) selected - face.id else selected + face.id)
            }
        }
        // Clip comes before clickable, so the tap ripple stays inside the rounded corners.
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(CeField)
                .border(
                    2.dp,
                    if (contains) CePurpleText else Color.Transparent,
                    RoundedCornerShape(12.dp),
                ).clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 4dp inset keeps the thumbnail clear of the 2dp border, and Fit shows the whole
            // image without cropping.
            AsyncImage(
                model = face.thumbUrl,
                contentDescription = face.title,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            if (contains) {
                // Aligned TopEnd, the badge sits opposite the box's default TopStart alignment.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(CePurple),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "\u2713",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
