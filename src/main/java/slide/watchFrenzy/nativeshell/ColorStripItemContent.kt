/*
 * Draws one tappable colour swatch in a lazy list, picked by index from the list of name and
 * colour pairs. The swatch is a small opaque circle with a thin outline. Tapping it gives a haptic
 * tick and then pushes a search screen for the colour's name.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Item body of the colour strip: one round swatch per (name, rgb) pair.
private class ColorStripItemContent(
    private val items: List<Pair<String, Int>>,
    private val haptics: Haptics,
    private val nav: ShellNav,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val (name, argb) = items[index]
        // The alpha bits are ORed in so every swatch draws opaque; for example, 0x00FF0000 becomes
        // 0xFFFF0000. Black gets a light border so its edge stays visible.
        val dot = Modifier
            .size(36.dp)
            .padding(1.5.dp)
            .clip(CircleShape)
            .background(Color(0xFF000000 or argb.toLong()))
            .border(
                1.dp,
                if (name == "Black") Color.White.copy(alpha = .35f) else Color.Black.copy(
                    alpha = .5f
                ),
                CircleShape,
            )
        // Keyed on haptics, nav and name, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(haptics, nav, name) {
            {
                // The tick runs before the push, so the feedback comes as the screen changes.
                haptics.tick(); nav.push(ShellScreen.Search(name))
            }
        }
        // Tapping the swatch opens a search for that colour.
        Box(modifier = dot.clickable(onClick = onClick))
    }
}
