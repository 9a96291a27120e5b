/*
 * Shows a full-screen dialog that reports how a watch-face publish is going and how it ended.
 * PublishOverlay branches on the PublishState it is given. While Working, it pulses a glow behind
 * the preview and fills a progress bar from PublishProgress. On Done, it springs the face up,
 * mounts PublishConfetti and a check badge, and offers view, close and optional share actions. On
 * Failed, it shakes the content and offers close and retry. All animation state is held inside the
 * composables, so the caller only swaps state and progress and handles the callbacks.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Overlay shown over the Studio while a watch face publishes and after it
 * finishes. The preview face glows while working; on success confetti bursts,
 * a check badge scales in and the title switches to "Published!" with
 * view / retry / close actions.
 */

/** Backdrop, face glow and progress bar palette. */
private val Backdrop = Color(0xFF0E1433)
private val Glow = Color(0xFF8B9CFF)
/**
 * Gradient stops for the progress fill. The first stop is also the fill colour of the success
 * check badge.
 */
private val Bar = listOf(Color(0xFF60A5FA), Color(0xFFA78BFA))
private val Muted = Color.White.copy(alpha = 0.6f)
/**
 * Used only for the failure message text.
 */
private val Error = Color(0xFFFF5470)

/**
 * Recomposes whenever state or progress changes. The preview image, the Working title and the bar
 * value all come from progress, while the body and actions are chosen by state. The three branches
 * of each when over state cover Working, Done and Failed.
 */
@Composable
fun PublishOverlay(
    state: PublishState,
    progress: PublishProgress,
    onView: (faceId: String) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    /** Shares the published face when non-null. */
    onShare: ((faceId: String) -> Unit)? = null,
    /** The designed-for device: "wear" draws a round face in a Wear ring,
     *  anything else a rounded square in an Apple case. */
    device: String = "wear",
) {
    // Because dismissOnClickOutside is false, a tap on the backdrop never calls onDismissRequest.
    // Leaving usePlatformDefaultWidth off lets the content below fill the whole screen instead of
    // a dialog-width card.
    Dialog(
        // Not dismissable while publishing — an accidental tap must not cancel.
        onDismissRequest = { if (state !is PublishState.Working) onClose() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called first inside the dialog content, before the full-screen Box is laid out.
        StudioSheetDarkBars()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Backdrop, Color.Black))),
            contentAlignment = Alignment.Center,
        ) {
            // done and failed are read on every recomposition and drive all the visual switches
            // below, so a state change restyles the whole overlay at once.
            val done = state is PublishState.Done
            val failed = state is PublishState.Failed

            // Glow pulse: breathes while working, full strength on success.
            val transition = rememberInfiniteTransition(label = "glow")
            // Runs continuously from 0.35 to 0.8 and back, taking 1100 ms each way. Its value is
            // used as the glow alpha only while not done.
            val pulse by transition.animateFloat(
                initialValue = 0.35f,
                targetValue = 0.8f,
                animationSpec = infiniteRepeatable(
                    tween(1100, easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                ),
                label = "pulse",
            )
            // Scales the watch from 0.94 to 1 when publishing completes. The medium-bouncy,
            // low-stiffness spring overshoots past 1 before settling, which gives the pop. If the
            // state leaves Done, it springs back to 0.94.
            val flare by animateFloatAsState(
                targetValue = if (done) 1f else 0.94f,
                animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessLow),
                label = "pop",
            )

            // Error wiggle on failure.
            val wiggle = remember { Animatable(0f) }
            // Keyed on failed, so the effect restarts on every change between failed and not
            // failed. Leaving Failed snaps the offset to 0, which cancels a shake still in
            // progress.
            LaunchedEffect(failed) {
                if (failed) {
                    // Resetting to 0 first makes a repeated failure replay the shake from rest.
                    wiggle.snapTo(0f)
                    wiggle.animateTo(
                        0f,
                        keyframes {
                            // The offsets are in dp: 9, -9, 6, -6, then 0 at 350 ms. The last 70
                            // ms hold still at 0.
                            durationMillis = 420
                            9f at 70
                            -9f at 140
                            6f at 210
                            -6f at 280
                            0f at 350
                        },
                    )
                } else wiggle.snapTo(0f)
            }

            // wiggle.value is read inside the graphicsLayer block, so each frame of the shake
            // updates the layer's translation. The dp value is converted to pixels there, so 9f
            // becomes 9.dp in px.
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .graphicsLayer { translationX = wiggle.value.dp.toPx() },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Device + glow ─────────────────────────────────────────
                Box(contentAlignment = Alignment.Center) {
                    // Once done, the glow uses the full-alpha colour and the pulse value is
                    // ignored.
                    val glow = if (done) Glow else Glow.copy(alpha = pulse)
                    val dim: Dp = if (device == "wear") 200.dp else 180.dp
                    // For non-wear devices the face is taller than it is wide: 180 / 0.8385185 is
                    // about 214.7 dp.
                    val faceHeight: Dp = if (device == "wear") dim else dim / 0.8385185f
                    // Non-wear corners are 20% of the width, so 36 dp for a 180 dp face.
                    val shape = if (device == "wear") CircleShape else RoundedCornerShape(dim * 0.2f)
                    val preview = progress.preview
                    // Watch hardware around the face — a Wear ring for Wear,
                    // an Apple case otherwise.
                    val bezelSize = if (device == "wear") dim / 0.92f else dim / 0.86f
                    val bezel = if (device == "wear")
                        Modifier.size(bezelSize, (bezelSize / 0.80f))
                            .watchBezel(0.92f, 1f, bezelGain = 0.85f)
                    else
                        Modifier.size(bezelSize, faceHeight * 1.36f)
                            .appleWatchCase(0.86f, bezelGain = 0.85f)
                    // flare scales the bezel and the face together, because the scale modifier
                    // comes before the bezel size.
                    Box(modifier = Modifier.scale(flare).then(bezel), contentAlignment = Alignment.Center) {
                        // The shadow is applied before clip so the glow can spread outside the
                        // face shape. The blur radius grows from 28 to 40 dp on success.
                        Box(
                            modifier = Modifier
                                .size(dim, faceHeight)
                                .shadow(if (done) 40.dp else 28.dp, shape, ambientColor = glow, spotColor = glow)
                                .clip(shape)
                                .background(Color.Black),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Without a preview, the face stays plain black.
                            if (preview != null) {
                                // Crop fills the face box and trims whatever overflows the shape.
                                Image(preview.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                    }
                    // matchParentSize keeps this box from enlarging the surrounding Box. The
                    // confetti canvas inside ignores that size and draws a 420 dp square centred
                    // on the watch. It is composed only while done, so each new success builds a
                    // fresh burst.
                    if (done) Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) { PublishConfetti() }

                    // Check badge scales in at the face's corner on completion.
                    val check by animateFloatAsState(
                        targetValue = if (done) 1f else 0f,
                        animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow),
                        label = "check",
                    )
                    // Skipping the badge when the scale is 0 removes it from layout while not
                    // done.
                    if (check > 0f) {
                        // The offset is measured from the centre, so the badge centre sits 14 dp
                        // inside the face's bottom-right corner. For wear that is 86 dp right and
                        // 86 dp down.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .offset(dim / 2f - 14.dp, faceHeight / 2f - 14.dp)
                                .scale(check)
                                .size(56.dp)
                                .shadow(12.dp, CircleShape)
                                .clip(CircleShape)
                                .background(Bar[0]),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The content description gives screen readers the success status.
                            Icon(Icons.Rounded.Check, "Published", Modifier.size(34.dp), tint = Color.White)
                        }
                    }
                }

                // ── Title ─────────────────────────────────────────────────
                val title = when (state) {
                    is PublishState.Working -> progress.label
                    is PublishState.Done -> if (state.update) "Updated!" else "Published!"
                    is PublishState.Failed -> "Couldn't publish"
                }
                // Crossfades whenever the title string changes. While Working, that includes each
                // new progress.label.
                AnimatedContent(
                    targetState = title,
                    transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(150)) },
                    label = "title",
                    modifier = Modifier.padding(top = 40.dp),
                ) { t ->
                    Text(
                        t,
                        color = Color.White,
                        fontSize = if (done) 30.sp else 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }

                // ── Body ──────────────────────────────────────────────────
                when (state) {
                    is PublishState.Working -> {
                        // Glides toward each new progress.value over 350 ms at constant speed,
                        // instead of jumping.
                        val animated by animateFloatAsState(
                            targetValue = progress.value,
                            animationSpec = tween(350, easing = LinearEasing),
                            label = "progress",
                        )
                        Box(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .widthIn(max = 280.dp)
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.12f)),
                        ) {
                            // The lower bound of 0.02 keeps a small sliver of fill visible at zero
                            // progress. Values above 1 are capped so the fill stays inside the
                            // track.
                            Box(
                                Modifier.fillMaxWidth(animated.coerceIn(0.02f, 1f))
                                    .height(8.dp).clip(CircleShape)
                                    .background(Brush.horizontalGradient(Bar)),
                            )
                        }
                        // Uses the unclamped animated value and truncates it, so 0.456 shows 45%
                        // and 0 shows 0%.
                        Text(
                            "${(animated * 100).toInt()}%",
                            color = Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                    is PublishState.Done -> {
                        // state.update only changes the wording. Both versions share the same
                        // actions.
                        Text(
                            if (state.update) "The new version is live at the same link."
                            else "Your watch face is live on WatchMaker for everyone to find.",
                            color = Muted, fontSize = 16.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        // Top alignment keeps the two pills level if one label wraps.
                        Row(Modifier.padding(top = 32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            OverlayButton("Done", primary = false, onClick = onClose)
                            // The id comes from the Done state of this composition.
                            OverlayButton("View watch face", primary = true, onClick = { onView(state.id) })
                        }
                    }
                    is PublishState.Failed -> {
                        // The message from the Failed state is shown exactly as given.
                        Text(
                            state.message, color = Error, fontSize = 15.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Row(Modifier.padding(top = 32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            OverlayButton("Close", primary = false, onClick = onClose)
                            // The screen only changes when the caller sets a new state after
                            // onRetry.
                            OverlayButton("Try again", primary = true, onClick = onRetry)
                        }
                    }
                }
            }

            // Share button on the success state.
            if (done && onShare != null) {
                // Sits at the top end of the full-screen Box, outside the shaking column.
                // statusBarsPadding keeps it below the status bar.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(16.dp)
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f))
                        .clickable { onShare((state as PublishState.Done).id) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Icon comes from ShellIcons.share, with a "Share" content description.
                    Icon(ShellIcons.share, "Share", Modifier.size(22.dp), tint = Color.White)
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped text button. The primary variant is white with black text; the other is
 * translucent with white text.
 */
@Composable
private fun OverlayButton(label: String, primary: Boolean, onClick: () -> Unit) {
    // The modifier order matters. Clipping before background and clickable keeps the ripple inside
    // the pill, and padding last makes the whole padded area clickable.
    Text(
        label,
        color = if (primary) Color.Black else Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (primary) Color.White else Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 14.dp),
    )
}

/** Confetti burst — radial particles that arc and fade out around the face. */
private data class Piece(
    val vx: Float, val vy: Float, val color: Color, val size: Float, val spin: Float,
)

@Composable
private fun PublishConfetti() {
    /**
     * remember keeps the same 70 random pieces for as long as this composable stays in
     * composition.
     */
    val pieces = remember {
        val colors = listOf(Color(0xFF60A5FA), Color(0xFFA78BFA), Color(0xFFFF7AC6), Color(0xFFFFCC00), Color(0xFF34C759), Color.White)
        List(70) {
            val angle = Random.nextFloat() * 2f * Math.PI.toFloat()
            // The speed range is 0.5 to 1.5 times the radius.
            val speed = 0.5f + Random.nextFloat() * 1.0f
            // The 0.6 subtracted from vy pushes every piece upward at the start. A piece at angle
            // 0 and speed 1 starts with vx = 1, vy = -0.6.
            Piece(
                vx = cos(angle) * speed,
                vy = sin(angle) * speed - 0.6f,
                color = colors.random(),
                size = 5f + Random.nextFloat() * 7f,
                spin = Random.nextFloat() * 360f,
            )
        }
    }
    /**
     * Progress runs from 0 to 1 once over 1600 ms. LaunchedEffect(Unit) starts it only when the
     * confetti enters composition.
     */
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, tween(1600, easing = LinearEasing)) }
    Canvas(Modifier.requiredSize(420.dp)) {
        val p = t.value
        // On the 420 dp canvas this is 231 dp, converted to pixels.
        val radius = size.minDimension * 0.55f
        for (piece in pieces) {
            val cx = center.x + piece.vx * radius * p
            // The 1.1·p² term pulls pieces down over time. For vy = -0.6, the vertical offset is
            // -0.025·radius at p = 0.5 and +0.5·radius at p = 1, so the piece rises slightly and
            // then falls below the centre.
            val cy = center.y + (piece.vy * p + 1.1f * p * p) * radius // gravity
            // Opacity fades linearly, reaching zero exactly when the animation ends at p = 1.
            val alpha = (1f - p).coerceIn(0f, 1f)
            // Each piece turns 540 degrees, one and a half turns, over the burst, starting from
            // its own random angle.
            val rot = piece.spin + 540f * p
            rotate(rot, pivot = Offset(cx, cy)) {
                // Each piece is a rectangle half as tall as it is wide, centred on (cx, cy) so it
                // spins about its own middle.
                drawRect(
                    color = piece.color.copy(alpha = alpha),
                    topLeft = Offset(cx - piece.size / 2, cy - piece.size / 4),
                    size = Size(piece.size, piece.size / 2),
                )
            }
        }
    }
}
