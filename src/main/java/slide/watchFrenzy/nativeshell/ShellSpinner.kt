/*
 * Draws a pulsing ring: an infinite transition drives one 0-to-1 value that scales the ring's
 * alpha and radius each frame. The canvas's measured size decides whether the accent color and 3dp
 * stroke replace the caller's.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Breathing ring spinner: the ring's radius and alpha pulse together, back and forth.
 */
@Composable
fun ShellSpinner(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    strokeWidth: Dp = 2.dp
) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // Each leg lasts 600 ms and Reverse plays it back, so one grow-and-shrink cycle takes 1.2 s.
    val breathe by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe"
    )
    // A size already set in the caller's modifier constrains this 40dp, so smaller spinners fall
    // below 36dp and keep the given color and stroke.
    Canvas(modifier.size(40.dp)) {
        // From 36dp up the ring uses the accent color and a fixed 3dp stroke.
        val big = size.minDimension >= 36.dp.toPx()
        val mainColor = if (big) Color(0xFFFE8729) else color
        val stroke = (if (big) 3.dp else strokeWidth).toPx()
        // Subtracting the stroke keeps it inside the canvas. At 40dp with a 3dp stroke, the radius
        // runs from about 10.2dp to 18.5dp and the alpha from 35% to 100%.
        drawCircle(
            color = mainColor.copy(alpha = mainColor.alpha * (0.35f + breathe * 0.65f)),
            radius = (size.minDimension - stroke) / 2f * (0.55f + breathe * 0.45f),
            center = center,
            style = Stroke(width = stroke)
        )
    }
}
