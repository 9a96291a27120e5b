package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Design tokens of the publish sheet's actions: text and accent colours and the spacing steps. */
object WatchWeaveTokens {
    val Text: Color = Color.White
    val Accent: Color = StudioPalette.accent
    val Space8: Dp = 8.dp
    val Space12: Dp = 12.dp
}

/** A small determinate ring: a faint track with an arc over [progress] (0..1) of it, from the top. */
@Composable
fun StudioProgressRing(progress: Float, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    Canvas(modifier.size(size)) {
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        // The full circle at a quarter alpha is the track under the arc.
        drawArc(WatchWeaveTokens.Text.copy(alpha = 0.25f), 0f, 360f, false, style = stroke)
        // The arc starts at -90°, the top, and sweeps clockwise; progress outside 0..1 draws an
        // empty or a full ring.
        drawArc(WatchWeaveTokens.Text, -90f, 360f * progress.coerceIn(0f, 1f), false, style = stroke)
    }
}
