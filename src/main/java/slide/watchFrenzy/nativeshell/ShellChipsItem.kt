/*
 * Draws one pill-shaped chip for the pair at index i. When the pair's first element equals key,
 * the chip is white with black text; otherwise it is dark with a gradient border. Taps are
 * reported to onSelect.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.ShellChipsItem(
    i: Int,
    it: List<Pair<String, String>>,
    key: String,
    h: Haptics,
    onSelect: (String, String) -> Unit,
) {
    // The second element is the visible label; the first is only compared with key.
    val (k, l) = it[i]; val sel = k == key
    // A corner percent of 50 gives fully round ends at any chip size.
    val chipShape = RoundedCornerShape(50); val bg = if (sel) Color.White else Color(0xCC1A1A20)
    val chipBrush = Brush.verticalGradient(listOf(Color.White.copy(0.22f), Color.White.copy(0.04f)))
    val chipModifier = Modifier.clip(chipShape)
        .then(if (sel) Modifier.background(Color.White) else Modifier.background(bg).border(0.5.dp, chipBrush, chipShape))
        .clickable { if (!sel) h.tick(); onSelect(k, l) }.padding(horizontal = 16.dp, vertical = 10.dp)
    Text(text = l, modifier = chipModifier, color = if (sel) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
