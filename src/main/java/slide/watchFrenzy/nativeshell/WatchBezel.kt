package slide.watchFrenzy.nativeshell

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The case metal, its highlight scaled by a gain (1 = as is), and the strap colour. */
private val Metal = Color(0xFF5C5C63)
private val MetalDark = Color(0xFF1B1B1E)
private val Strap = Color(0xFF232327)

/**
 * Each channel is clamped to 0..1, the colour constructor's range, so a gain above 1 saturates: a
 * channel of 0.5 at gain 3 becomes 1.
 */
private fun Color.gain(g: Float) = Color((red * g).coerceIn(0f, 1f), (green * g).coerceIn(0f, 1f), (blue * g).coerceIn(0f, 1f), alpha)

/**
 * Draws a round Wear watch behind the content: strap stubs through the full height, a metal case
 * as wide as the box and a black ring around the face, which takes [face] of the width and is
 * [faceAspect] times as tall as wide. [bezelGain] scales the metal's highlight.
 */
fun Modifier.watchBezel(face: Float = 0.9f, faceAspect: Float = 1f, bezelGain: Float = 1f): Modifier = drawBehind {
    val w = size.width
    val strap = w * 0.56f
    drawRoundRect(Strap, Offset((w - strap) / 2, 0f), Size(strap, size.height), CornerRadius(strap * 0.18f))
    // The gradient spans the case's bounding square, centred on the box, from the brighter metal
    // at top-left to the dark at bottom-right.
    drawCircle(Brush.linearGradient(listOf(Metal.gain(bezelGain), MetalDark), Offset(0f, center.y - w / 2), Offset(w, center.y + w / 2)), w / 2, center)
    val fw = w * face
    val rim = w * 0.025f
    // The ring adds 2.5% of the width on each side: at face 0.9 it spans 0.95 of the width,
    // leaving 2.5% of metal on each side.
    drawOval(Color.Black, Offset(center.x - fw / 2 - rim, center.y - fw * faceAspect / 2 - rim), Size(fw + 2 * rim, fw * faceAspect + 2 * rim))
}

/**
 * Draws an Apple-style watch behind the content: straps through the full height and a rounded
 * metal case around a black display that takes [face] of the width. [bezelGain] scales the
 * metal's highlight.
 */
fun Modifier.appleWatchCase(face: Float = 0.86f, bezelGain: Float = 1f): Modifier = drawBehind {
    val w = size.width
    // The case is at most w / 0.84 tall, e.g. 238 px for a 200 px width; a shorter box gets a case
    // as tall as the box.
    val h = minOf(size.height, w / 0.84f)
    val strap = w * 0.74f
    drawRoundRect(Strap, Offset((w - strap) / 2, 0f), Size(strap, size.height), CornerRadius(strap * 0.12f))
    val top = (size.height - h) / 2
    drawRoundRect(Brush.linearGradient(listOf(Metal.gain(bezelGain), MetalDark), Offset(0f, top), Offset(w, top + h)), Offset(0f, top), Size(w, h), CornerRadius(w * 0.24f))
    val dw = w * face
    // The display keeps the same metal margin top and bottom as at the sides: w 200 at face 0.86
    // gives dw 172 and dh = h - 28.
    val dh = h - (w - dw)
    drawRoundRect(Color.Black, Offset((w - dw) / 2, top + (h - dh) / 2), Size(dw, dh), CornerRadius(dw * 0.22f))
}
