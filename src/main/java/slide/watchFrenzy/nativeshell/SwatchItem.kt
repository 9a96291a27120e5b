/*
 * Draws one circular colour swatch in a lazy list. When it matches the chosen colour it is scaled
 * and ringed, and taps go to TapColorAction.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SwatchItem(
	index: Int,
	items: List<Int>,
	haptics: Haptics,
	ucolor: MutableState<Int?>
) {
	val c = items[index]
	val sel = selectedColor(ucolor)
	// A null selection matches no swatch.
	val isSel = sel != null && sel == c
	// The selected swatch gets a 2dp white ring, and swatches in DARK_SWATCHES get a faint 30%
	// white ring. All others get none. For example, c = 0x336699 fills with 0xFF336699. Both the
	// layer block and the click action are remembered on their inputs, so they are rebuilt only
	// when those inputs change.
	Box(
		Modifier
			.size(36.dp)
			.graphicsLayer(remember(isSel) { SelectedScaleEffect(isSel) })
			.clip(CircleShape)
			// swatch values are plain RGB, so force full opacity
			.background(Color(0xFF000000L or c.toLong()))
			.then(
				if (isSel) Modifier.border(2.dp, Color.White, CircleShape)
				else if (DARK_SWATCHES.contains(c))
					Modifier.border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
				else Modifier
			)
			.clickable(onClick = remember(isSel, haptics, ucolor, c) { TapColorAction(isSel, haptics, c, ucolor) })
	)
}
