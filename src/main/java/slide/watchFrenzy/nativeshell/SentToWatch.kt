/*
 * Plays a short confirmation sequence after a face is sent. A scrim fades in, the face thumbnail
 * drops into place, a watch case is drawn around it, a check badge springs in with a ripple, and
 * text fades up before everything fades out and onDone runs. SentToWatch drives seven Animatables
 * from one LaunchedEffect, and its layout reads them inside graphicsLayer and Canvas blocks.
 * WatchBody turns the build progress into strap, crown and case geometry. rememberTilt turns
 * rotation-vector readings into a smoothed tilt relative to the first reading, and glassShine
 * draws highlights that shift with that tilt.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SentToWatch(face: Face, onDone: () -> Unit) {
    val haptics = rememberHaptics()
    // Picks the rounded-rectangle case and taller screen when true; otherwise the case and screen
    // are circles.
    val apple = face.shape.startsWith("A")
    val rimColor = Color(0xFF22C55E)

    // Sets the background alpha, and after the fly-in ends it also sets the alpha of the
    // foreground content.
    val scrim = remember { Animatable(0f) }
    val fly = remember { Animatable(0f) }
    val build = remember { Animatable(0f) }
    // Starts at 1 because it is a scale factor, unlike the others, which are 0 to 1 progress
    // values.
    val bump = remember { Animatable(1f) }
    val tick = remember { Animatable(0f) }
    val ripple = remember { Animatable(0f) }
    val words = remember { Animatable(0f) }

    // Fly the face in, build the watch around it, confirm, then fade out and finish.
    LaunchedEffect(face.id) {
        // The scrim and fly animations run at the same time. After 300 ms the build starts while
        // the fly still has 260 ms to go, so the case grows under the landing thumbnail.
        launch { scrim.animateTo(1f, tween(260)) }
        launch { fly.animateTo(1f, tween(560, easing = FastOutLinearInEasing)) }
        delay(300)
        build.animateTo(1f, tween(340, easing = FastOutSlowInEasing))
        // Build is awaited, so the haptic fires once the case is complete, at about 640 ms.
        haptics.success()
        launch { bump.animateTo(1.06f, tween(140)); bump.animateTo(1f, tween(200)) }
        launch { ripple.animateTo(1f, tween(720, easing = FastOutSlowInEasing)) }
        launch { tick.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 320f)) }
        // Words is awaited (260 ms) and then held for 1500 ms, so the finished state stays fully
        // visible before the fade-out.
        words.animateTo(1f, tween(260))
        delay(1500)
        scrim.animateTo(0f, tween(260))
        // On the timed path this runs only after the scrim has faded back to 0.
        onDone()
    }

    val screen = 120.dp
    // For the rounded case the screen is 120 × 512 / 426 ≈ 144.2 dp tall; for the circle it is
    // square.
    val screenH = if (apple) screen * 512f / 426f else screen
    val shape = if (apple) RoundedCornerShape(screen * 0.20f) else CircleShape
    val interaction = remember { MutableInteractionSource() }
    // Parses dominantColor as hex and ORs in 0xFF000000 to force full opacity, so "3366CC" becomes
    // 0xFF3366CC and "80112233" becomes 0xFFFF112233 truncated to opaque 0xFF112233. A null or
    // unparsable value falls back to the default purple.
    val tint = face.dominantColor?.toLongOrNull(16)
        ?.let { Color((0xFF000000 or it)) } ?: Color(0xFF7877C6)

    // A tap anywhere, with no ripple indication, calls onDone without waiting for the sequence.
    Box(Modifier.fillMaxSize().clickable(
        interactionSource = interaction, indication = null,
        onClick = { onDone() },
    ), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = scrim.value }
                .background(Brush.linearGradient(listOf(Color.Black, Color(0xFF111827), Color.Black)))
                .drawBehind {
                    // Tinted glow centred at 45% of the height with a radius of 75% of the width,
                    // fading to transparent at its edge.
                    drawRect(Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to tint.copy(alpha = 0.35f),
                            0.4f to tint.copy(alpha = 0.14f),
                            1f to Color.Transparent,
                        ),
                        center = Offset(size.width / 2f, size.height * 0.45f),
                        radius = size.width * 0.75f,
                    ))
                },
        )

        Column(
            modifier = Modifier.graphicsLayer { alpha = if (fly.value < 1f) 1f else scrim.value },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // For the circle case this box is 228 × 276 dp, large enough for the ripple and the
            // strap.
            Box(Modifier.size(screen * 1.9f, screenH * 2.3f), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val r = ripple.value
                    // The ring is drawn only while the ripple is strictly between 0 and 1. Its
                    // radius grows from 72 dp to 180 dp while its alpha drops from 0.5 to 0.
                    if (r > 0f && r < 1f) {
                        drawCircle(
                            rimColor.copy(alpha = (1f - r) * 0.5f),
                            radius = screen.toPx() * (0.6f + r * 0.9f),
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }

                Box(
                    Modifier.graphicsLayer {
                        // One scale applies to the case, the thumbnail and the badge together.
                        scaleX = bump.value; scaleY = bump.value
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // Drawn first, so the thumbnail and badge sit on top of the case.
                    WatchBody(screen = screen, screenH = screenH, apple = apple, t = build.value)

                    AsyncImage(
                        model = ShellImages.thumb(LocalContext.current, face),
                        contentDescription = null,
                        modifier = Modifier
                            .size(screen, screenH)
                            .graphicsLayer {
                                // At b = 0 the thumbnail is scaled 1.35 and sits 140 dp higher; at
                                // b = 1 it is at scale 1 with no offset. Alpha reaches 1 halfway,
                                // at b = 0.5.
                                val b = fly.value
                                scaleX = 1.35f - 0.35f * b; scaleY = 1.35f - 0.35f * b
                                translationY = (-140.dp.toPx()) * (1f - b)
                                alpha = (b * 2f).coerceAtMost(1f)
                            }
                            .clip(shape),
                        contentScale = ContentScale.Crop,
                    )

                    // The offset is measured from the centred position, so the badge moves 57.6 dp
                    // right and 0.48 × screenH down, toward the lower-right corner.
                    Box(
                        Modifier
                            .offset(x = screen * 0.48f, y = screenH * 0.48f)
                            .size(36.dp)
                            .graphicsLayer {
                                // The spring's 0.5 damping overshoots 1, so the badge briefly
                                // grows past full size. Alpha is clamped because of that
                                // overshoot.
                                scaleX = tick.value; scaleY = tick.value
                                alpha = tick.value.coerceIn(0f, 1f)
                            }
                            .clip(CircleShape)
                            .background(rimColor),
                        contentAlignment = Alignment.Center,
                    ) {
                        Canvas(Modifier.size(18.dp)) {
                            // Check mark drawn as two segments, with coordinates as fractions of
                            // the 18 dp canvas.
                            val path = Path().apply {
                                moveTo(size.width * 0.12f, size.height * 0.52f)
                                lineTo(size.width * 0.40f, size.height * 0.78f)
                                lineTo(size.width * 0.88f, size.height * 0.24f)
                            }
                            drawPath(
                                path, Color.White,
                                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                }
            }

            Column(
                modifier = Modifier.graphicsLayer {
                    alpha = words.value
                    // Text rises 12 dp into place as it fades in.
                    translationY = (1f - words.value) * 12.dp.toPx()
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Sent to your watch", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The subtitle row is left out entirely for an empty title.
                if (face.title.isNotEmpty()) {
                    Text(face.title,
                        Modifier.padding(top = 4.dp, start = 40.dp, end = 40.dp),
                        color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp,
                        textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun WatchBody(screen: Dp, screenH: Dp, apple: Boolean, t: Float) {
    // Nothing is drawn before the build starts.
    if (t <= 0f) return
    // The rim finishes at t = 0.55, while the strap starts at t = 0.25 and ends at t = 1. For
    // example, at t = 0.5 bandP ≈ 0.91 and bodyP ≈ 0.33.
    val bandP = (t / 0.55f).coerceIn(0f, 1f)
    val bodyP = ((t - 0.25f) / 0.75f).coerceIn(0f, 1f)
    Canvas(Modifier.size(screen * 1.5f, screenH * 2.2f)) {
        val sw = screen.toPx(); val sh = screenH.toPx()
        val cx = size.width / 2f; val cy = size.height / 2f
        // Rim thickness grows to 9% of the screen width, so the case expands outward from the
        // screen edge.
        val thick = sw * 0.09f * bandP
        val rimW = sw + thick * 2f
        val rimH = sh + thick * 2f

        val bandLong = sw * 0.62f
        if (bodyP > 0f) {
            val h = bandLong * 0.30f
            // At bodyP = 1 the lift is (2.2·sh − sh) / 2 = 0.6·sh on each side, so the strap
            // reaches 2.2·sh and fills the canvas height.
            val lift = (size.height - sh) / 2f * bodyP
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFF1C1C1F), Color(0xFF2A2A2E), Color(0xFF1C1C1F))),
                topLeft = Offset(cx - bandLong / 2f, cy - sh / 2f - lift),
                size = Size(bandLong, sh + lift * 2f),
                cornerRadius = CornerRadius(h),
            )
        }
        // Crown on the right edge, overlapping the rim by 0.3 × thickness and centred vertically
        // at 24% of the screen height. It is drawn before the case, so the case hides the
        // overlapping part.
        drawRoundRect(
            Color(0xFF3A3A40),
            topLeft = Offset(cx + rimW / 2f - thick * 0.3f, cy - sh * 0.12f),
            size = Size(thick * 0.9f, sh * 0.24f),
            cornerRadius = CornerRadius(thick * 0.3f),
        )

        // Diagonal metal gradient across the case bounds, from top-left to bottom-right.
        val grad = Brush.linearGradient(
            colors = listOf(Color(0xFF55555C), Color(0xFF2B2B30), Color(0xFF45454B)),
            start = Offset(cx - rimW / 2f, cy - rimH / 2f),
            end = Offset(cx + rimW / 2f, cy + rimH / 2f),
        )
        if (apple) {
            drawRoundRect(grad,
                topLeft = Offset(cx - rimW / 2f, cy - rimH / 2f),
                size = Size(rimW, rimH), cornerRadius = CornerRadius(rimW * 0.24f))
            // The black screen matches the thumbnail's size and 20% corner radius, so the image
            // drawn over it covers it exactly.
            drawRoundRect(Color.Black,
                topLeft = Offset(cx - sw / 2f, cy - sh / 2f),
                size = Size(sw, sh), cornerRadius = CornerRadius(sw * 0.20f))
        } else {
            drawCircle(grad, radius = rimW / 2f, center = Offset(cx, cy))
            drawCircle(Color.Black, radius = sw / 2f, center = Offset(cx, cy))
        }
    }
}

@Composable
fun rememberTilt(active: Boolean): State<Offset> {
    val ctx = LocalContext.current
    val tilt = remember { mutableStateOf(Offset.Zero) }
    DisposableEffect(active) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        // When inactive or without a sensor, no listener is registered and the state keeps its
        // last value.
        if (!active || sm == null || sensor == null) {
            onDispose { }
        } else {
            // These buffers are reused for every event. Base and smoothed are recreated each time
            // the effect restarts, so each activation takes a new neutral pose.
            val rot = FloatArray(9); val ori = FloatArray(3)
            var base: Offset? = null; var smoothed = Offset.Zero
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    SensorManager.getRotationMatrixFromVector(rot, event.values)
                    SensorManager.getOrientation(rot, ori)
                    // The first reading becomes the neutral pose.
                    val cur = Offset(ori[2], ori[1])
                    val ref = base ?: cur.also { base = it }
                    // Deviation from the neutral pose is clamped to ±0.6 rad on each axis.
                    val x = (cur.x - ref.x).coerceIn(-0.6f, 0.6f)
                    val y = (cur.y - ref.y).coerceIn(-0.6f, 0.6f)
                    // Exponential smoothing keeps 82% of the previous value. A held tilt of 0.6
                    // gives 0.108 after one event and approaches 0.6 as 0.6·(1 − 0.82ⁿ).
                    smoothed = Offset(smoothed.x * 0.82f + x * 0.18f, smoothed.y * 0.82f + y * 0.18f)
                    tilt.value = smoothed
                }
                override fun onAccuracyChanged(s: Sensor?, a: Int) {}
            }
            // Game-rate delivery on the sensor manager's default thread.
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
            onDispose { sm.unregisterListener(listener) }
        }
    }
    return tilt
}

fun Modifier.glassShine(tilt: State<Offset>): Modifier = this.drawWithContent {
    // Highlights are painted over the content, not under it.
    drawContent()
    val v = tilt.value
    val w = size.width; val h = size.height
    // Skips drawing for zero-size bounds or non-finite tilt, which would produce invalid gradient
    // coordinates.
    if (w <= 0f || h <= 0f || !v.x.isFinite() || !v.y.isFinite()) return@drawWithContent
    // m is the diagonal position of the bright stripe. At rest it is 0.5 (the centre); x = 0.6
    // moves it to 0.77, and y = 0.6 moves it to 0.2.
    val m = (0.5f + v.x * 0.45f) - v.y * 0.30f
    val band = 0.6f
    // The gradient runs from m − 0.6 to m + 0.6 along the diagonal, so its 0.5 stop, the brightest
    // point, falls exactly at m.
    drawRect(
        brush = Brush.linearGradient(
            colorStops = arrayOf(
                0f to Color.Transparent,
                0.44f to Color.Transparent,
                0.5f to Color.White.copy(alpha = 0.095f),
                0.56f to Color.Transparent,
                1f to Color.Transparent,
            ),
            start = Offset(w * (m - band), h * (m - band)),
            end = Offset(w * (m + band), h * (m + band)),
        ),
    )
    // At rest the soft spot sits at 28% / 22% of the width and height. It moves against the tilt
    // by up to 0.108 of each dimension.
    val sxf = (0.28f - v.x * 0.18f) * w
    val syf = (0.22f - v.y * 0.18f) * h
    drawRect(
        brush = Brush.radialGradient(
            colorStops = arrayOf(0f to Color.White.copy(alpha = 0.07f), 1f to Color.Transparent),
            center = Offset(sxf, syf), radius = w * 0.55f,
        ),
    )
}
