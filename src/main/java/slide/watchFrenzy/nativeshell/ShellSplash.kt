/*
 * Shows a launch screen: a square, vector-drawn watch icon that pops, spins and sweeps in, a
 * condensed title that sharpens out of a blur, and a faint version label at the bottom.
 * ShellSplash holds ten Animatables and one LaunchedEffect that starts them on a fixed timeline.
 * Each recomposition reads their current values into modifiers, or into SplashIcon's three
 * progress arguments. SplashIcon keeps no state and only maps ring, hands and pin progress to
 * Canvas drawing. About 1350 ms after launch the effect calls onFinished, and the caller decides
 * what replaces the splash.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Native splash: the watch icon is vector-drawn (Canvas + shaders) and
// animates for ~1.35s, then calls onFinished. Version label = versionName
// (versionCode).
@Composable
internal fun ShellSplash(onFinished: () -> Unit) {
    val ctx = LocalContext.current
    // The icon starts almost invisible, and the spring at 0.55 damping overshoots past 1 before it
    // settles, which gives the pop.
    val iconScale = remember { Animatable(0.02f) }
    val iconSpin = remember { Animatable(-180f) }   // “build in” — arrives upright
    val iconAlpha = remember { Animatable(0f) }
    val ring = remember { Animatable(0f) }
    val hands = remember { Animatable(0f) }
    val pin = remember { Animatable(0f) }
    val title = remember { Animatable(0f) }       // opacity
    val titleScale = remember { Animatable(1f) }  // squeeze
    val titleBlur = remember { Animatable(12f) }  // settles to 0dp
    val titleSpacing = remember { Animatable(0.32f) } // letter-spacing contracts
    // The label is computed once per composition, and any exception from the package lookup leaves
    // it empty instead of crashing. For example, versionName 1.4 with code 27 gives v1.4 (27).
    val version = remember {
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "v${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
        }.getOrDefault("")
    }

    // The effect is keyed on Unit, so the timeline runs once while this stays composed. The
    // launched coroutines run at the same time, so only the delay calls move the schedule: the
    // icon starts at 0 ms, the hands and title at 180 ms, the pin at 530 ms, and onFinished runs
    // at 1350 ms.
    LaunchedEffect(Unit) {
        launch { iconAlpha.animateTo(1f, tween(200)) }
        launch { iconScale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f)) }
        launch { iconSpin.animateTo(0f, spring(dampingRatio = 0.55f, stiffness = 300f)) }
        launch { ring.animateTo(1f, tween(600, easing = FastOutSlowInEasing)) }
        delay(180)
        // At 0.6 damping this spring overshoots 1, so both hands swing past their rest angles and
        // come back.
        launch { hands.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 200f)) }
        // The title load-in: focus-by-blur and a squeeze, while the
        // letters pack tight.
        launch { title.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
        launch { titleBlur.animateTo(0f, tween(900, easing = FastOutSlowInEasing)) }
        // scale and letter-spacing settle in two phases: an eased pass, then a slow linear drift
        launch {
            // The two animateTo calls share one coroutine, so the second phase waits for the
            // first. Together they run from 180 ms to 2680 ms, which means they are still drifting
            // when onFinished runs.
            titleScale.animateTo(0.84f, tween(1000, easing = LinearOutSlowInEasing))
            titleScale.animateTo(0.80f, tween(1500, easing = LinearEasing))
        }
        launch {
            titleSpacing.animateTo(0.18f, tween(1000, easing = LinearOutSlowInEasing))
            titleSpacing.animateTo(0.14f, tween(1500, easing = LinearEasing))
        }
        delay(350)
        launch { pin.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f)) }
        // This delay ends 820 ms after the pin starts, which is 1350 ms after launch.
        delay(820)
        onFinished()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SPLASH_TOP, Color(0xFF050208)))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The animated values are read here, so every frame recomposes this call. The Canvas
            // draws in the unscaled 112 dp square, and scale, rotate and alpha then transform it
            // as a layer around its centre.
            SplashIcon(
                ring = ring.value,
                hands = hands.value,
                pin = pin.value,
                modifier = Modifier
                    .size(112.dp)
                    .scale(iconScale.value)
                    .rotate(iconSpin.value)
                    .alpha(iconAlpha.value),
            )
            // Gotham loaded from the bundled assets.
            val gotham = remember {
                // The font is remembered so that it is built from assets once, not on every
                // animation frame.
                FontFamily(
                    Font("BundledAssets/fonts/Gotham-Bold.ttf", ctx.assets),
                )
            }
            // Unbounded wrapContentWidth lets the 42 sp title measure wider than the column, and
            // softWrap false with maxLines 1 keeps it on one line. The final scale is 0.80 × 0.9 =
            // 0.72 on X against 0.80 on Y. The unbounded blur spreads past the text bounds instead
            // of being clipped.
            Text(
                "WATCHMAKER",
                modifier = Modifier
                    .wrapContentWidth(unbounded = true)
                    .scale(titleScale.value * 0.9f, titleScale.value)  // extra squeeze on X
                    .alpha(title.value)
                    .blur(titleBlur.value.dp, BlurredEdgeTreatment.Unbounded),
                color = Color.White,
                fontSize = 42.sp,
                fontFamily = gotham,
                letterSpacing = titleSpacing.value.em,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The label sits in the Box rather than the Column, so it stays at the bottom above the
        // navigation bar, apart from the centred content.
        Text(
            version,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 13.sp,
        )
    }
}

/**
 * This is the top colour of the background gradient, declared top-level and public.
 */
val SPLASH_TOP = Color(0xFF1A0B2E)

/** The glowing watch icon — vector-drawn. */
@Composable
private fun SplashIcon(ring: Float, hands: Float, pin: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Using the smaller side keeps the drawing square. Because the centre is (s/2, s/2), a
        // non-square canvas would show the icon at its top-left rather than centred.
        val s = size.minDimension
        val c = Offset(s / 2f, s / 2f)
        // dial
        drawRoundRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF3D1468), Color(0xFF250A45), Color(0xFF160421)),
                center = c, radius = s * 0.72f,
            ),
            cornerRadius = CornerRadius(s * 0.22f),
            size = Size(s, s),
        )
        // inner glow disc, fades in with the ring
        drawCircle(
            color = Color(0xFF2B0E58).copy(alpha = 0.85f * ring.coerceIn(0f, 1f)),
            radius = s * 0.31f, center = c,
        )
        // rainbow arc — sweep-draws in
        val r = s * 0.345f
        // The first and last colours match, so the sweep gradient shows no seam where 360° meets
        // 0°.
        val colors = listOf(
            Color(0xFFFF8AE8), Color(0xFFB04CFF), Color(0xFF8E44FF),
            Color(0xFFE040FB), Color(0xFFFFD23F), Color(0xFFFF922D),
            Color(0xFFFF8AE8),
        )
        // Clamping keeps the arc to at most one full turn, and the arc is skipped entirely while
        // ring is 0.
        val sweep = 360f * ring.coerceIn(0f, 1f)
        if (sweep > 0f) {
            // Rotating by −90° about the centre moves the arc's start from 3 o'clock to 12
            // o'clock, and the sweep gradient turns with it.
            rotate(-90f, c) {
                drawArc(
                    brush = Brush.sweepGradient(colors, c),
                    startAngle = 0f, sweepAngle = sweep, useCenter = false,
                    topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(width = s * 0.06f, cap = StrokeCap.Round),
                )
            }
        }
        // hands spin-in via alpha+angle
        if (hands > 0f) {
            fun hand(deg: Float, len: Float, color: Color) {
                // Subtracting 90 makes 0° point to 12 o'clock, and because y grows downward,
                // larger angles turn clockwise. For example, deg 0 gives rad −π/2, so end is (c.x,
                // c.y − len), straight up.
                val rad = Math.toRadians((deg - 90).toDouble())
                val end = Offset(
                    c.x + (cos(rad) * len).toFloat(),
                    c.y + (sin(rad) * len).toFloat(),
                )
                drawLine(
                    color, c, end,
                    strokeWidth = s * 0.045f, cap = StrokeCap.Round, alpha = hands.coerceIn(0f, 1f),
                )
            }
            // At hands 0 this hand starts one extra full turn back at −418°, and the next one
            // starts one and a half turns back at −484°. Both spin clockwise into rest at −58° and
            // 56°.
            hand(-58f - 360f * (1 - hands), s * 0.20f, Color(0xFFFF922D))
            hand(56f - 540f * (1 - hands), s * 0.25f, Color(0xFFFFE23A))
        }
        // centre pin pops
        if (pin > 0f) {
            // The radius follows the pin spring, which overshoots 1 at 0.45 damping. The pin
            // therefore grows briefly past s × 0.045 before it settles.
            val pr = s * 0.045f * pin
            drawCircle(Color(0xFFACFAFC), pr, c)
        }
    }
}
