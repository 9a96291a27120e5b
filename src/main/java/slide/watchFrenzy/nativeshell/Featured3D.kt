/*
 * Builds the featured section: a backdrop, a stand image, a native CarouselView hosted in Compose
 * over drawn contact shadows, and a row of dots below. Featured3D polls Featured3DFeed until it
 * has faces or reports itself unavailable, then sizes the card from the available width and the
 * screen height. The carousel writes its continuous scroll position into a shared float state that
 * the shadow Canvas reads, reports index changes to feed.move, and routes taps to a preview of the
 * tapped pack. Dots reads feed.current and the faces to pick the active dot and its glow color.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import slide.watchFrenzy.R
import lorriza.render.CarouselView
import kotlin.math.abs
import kotlin.math.roundToInt

// Featured section: the stand, backdrop and interactive 3D carousel.

private const val STAND_ASPECT = 2.43309f

// Only "R"-shaped faces fit the 3D stand.
internal fun Face.fits3D(): Boolean = shape == "R"

/** Dot glow color: the face's dominant color, or plain white when it's too dark. */
private fun glowColor(face: Face?): Color {
    val hex = face?.dominantColor ?: return Color.White
    // Drops a leading '#' before parsing as base 16; text that does not parse falls back to white.
    // Only the low 24 bits are read, so with eight hex digits the last six give the color.
    val value = hex.removePrefix("#").toLongOrNull(16) ?: return Color.White
    val r = ((value shr 16) and 0xFF) / 255f
    val g = ((value shr 8) and 0xFF) / 255f
    val b = (value and 0xFF) / 255f
    // Rec. 601 weights. For 0x336699: r=0.2, g=0.4, b=0.6 gives 0.0598+0.2348+0.0684≈0.363, which
    // is below 0.45, so the result is white.
    val luminance = 0.299f * r + 0.587f * g + 0.114f * b
    return if (luminance < 0.45f) Color.White else Color(r, g, b)
}

@Composable
fun Featured3D(nav: ShellNav) {
    val context = LocalContext.current
    val feed = Featured3DFeed
    val haptics = rememberHaptics()

    // Local to the composable so it can capture feed, nav and haptics; it is handed to the
    // carousel as onTap. toList copies the subList range so the pushed screen holds its own list,
    // not a view into feed.faces.
    fun open(i: Int) {
        val pack = feed.pack(i) ?: return // slides without a pack ignore taps
        val face = feed.faces.getOrNull(i) ?: return
        haptics.tap()
        // Preview with the faces of the tapped pack.
        nav.push(ShellScreen.Preview(face, feed.faces.subList(pack.start, pack.start + pack.count).toList(), pack.source))
    }

    // Fetch the set once on first composition, retrying every 3 s while empty.
    LaunchedEffect(Unit) {
        // Stops once faces arrive or the feed is unavailable. The delay applies only while still
        // empty, so a successful load exits the loop at once. Keyed on Unit, the effect starts on
        // first composition and is cancelled when the section leaves composition.
        while (feed.faces.isEmpty() && !feed.unavailable) {
            feed.load(context)
            if (feed.faces.isEmpty()) delay(3_000)
        }
    }
    // Returning here also skips the backdrop and Dots, so nothing of the section takes space.
    if (feed.unavailable) return // the section is simply absent

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
    ) {
        FeaturedBackdrop(Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Card size: ≥640dp wide → min(62.5% of screen height, 43.75% of width);
                // narrower → min(width, 62.5% of screen height).
                val viewportHeight = LocalConfiguration.current.screenHeightDp.dp * 0.625f
                // Example: maxWidth 800dp with a 900dp screen gives viewportHeight 562.5 and
                // 800×0.4375=350, so card=350dp. At 400dp wide on an 800dp screen the limit is
                // 500, so card=400dp.
                val card = if (maxWidth >= 640.dp) {
                    minOf(maxWidth.value * 0.4375f, viewportHeight.value).dp
                } else {
                    minOf(maxWidth.value, viewportHeight.value).dp
                }
                // The card area is 88% of card and the stand is 70% wide. Its height follows from
                // the image aspect, so with card 350dp the stand is 245×≈100.7dp.
                val cardSize = card * 0.88f
                val stand = card * 0.70f
                val standHeight = stand / STAND_ASPECT

                // Shared between the carousel's onPosition callback and the shadow Canvas. Because
                // the Canvas reads it during drawing, scroll updates redraw the shadows without
                // recomposing this box.
                val contPosition = remember { mutableFloatStateOf(feed.current.toFloat()) }

                Box(Modifier
                    .fillMaxWidth()
                    .height(cardSize)) {
                    // The offset puts the stand's vertical center at 84% of the card area's
                    // height.
                    Image(
                        painter = painterResource(R.drawable.featured_stand),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = cardSize * 0.84f - standHeight / 2)
                            .width(stand)
                            .height(standHeight),
                        contentScale = ContentScale.Fit,
                    )
                    // The carousel is created only once the row holds at least one loaded entry;
                    // until then a spinner shows.
                    if (feed.row.any { it != null }) {
                        // Soft contact shadows under the card, following its scroll offset.
                        Canvas(Modifier.fillMaxSize()) {
                            val t = contPosition.floatValue
                            // Signed distance from the nearest slide, within −0.5..0.5: t=3.3
                            // gives 0.3 and t=3.7 gives −0.3.
                            val position = t - t.roundToInt()
                            // Recovers the full card size in pixels, since this canvas is only 88%
                            // of card tall.
                            val cardPx = size.height / 0.88f
                            // The shadow slides against the scroll: with position 0.3 and cardPx
                            // 400 it sits 45.6px left of center.
                            val grounding = size.width / 2f - position * cardPx * 0.38f
                            val lightY = size.height * 0.79f
                            // Shadows fade out as the card moves away from the center.
                            val lit = maxOf(1f - abs(position) * 2.2f, 0f)
                            if (lit <= 0f) return@Canvas
                            // Each shadow: (width, height, alpha) as fractions of the card.
                            val glows = listOf(Triple(0.5f, 0.1f, 0.65f), Triple(0.3f, 0.045f, 0.85f))
                            for ((widthFraction, heightFraction, strength) in glows) {
                                val radius = widthFraction * cardPx / 2f
                                // Each shadow is a circle squashed into an ellipse about the
                                // grounding point. For the first, radius is 0.25·cardPx and
                                // scaleY=0.05/0.25=0.2, so its height is 0.1·cardPx.
                                val scaleY = heightFraction * cardPx / 2f / radius
                                scale(scaleX = 1f, scaleY = scaleY, pivot = Offset(grounding, lightY)) {
                                    drawCircle(
                                        brush = Brush.radialGradient(
                                            listOf(Color.Black.copy(alpha = strength * lit), Color.Transparent),
                                            center = Offset(grounding, lightY),
                                            radius = radius,
                                        ),
                                        radius = radius,
                                        center = Offset(grounding, lightY),
                                    )
                                }
                            }
                        }
                        // factory runs once and jumps to the current slide. update runs on every
                        // recomposition, so it reassigns the callbacks and passes the latest row
                        // to show.
                        AndroidView(
                            factory = { ctx -> CarouselView(ctx).also { it.jump(feed.current) } },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                view.onIndex = { i ->
                                    haptics.tick()
                                    feed.move(i)
                                }
                                view.onTap = ::open
                                view.onPosition = { contPosition.floatValue = it }
                                view.show(feed.row)
                            },
                        )
                    } else {
                        // No loaded watch in the row yet.
                        ShellSpinner(Modifier.align(Alignment.Center).size(24.dp), Color.White.copy(alpha = 0.6f))
                    }
                }
            }

            Dots(feed)
        }
    }
}

/** The backdrop image, faded to black at the very top and over the bottom fifth. */
@Composable
private fun FeaturedBackdrop(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.featured_backdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Laid over the image because Box draws its children in order.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black,
                        0.14f to Color.Transparent,
                        0.80f to Color.Transparent,
                        1f to Color.Black,
                    ),
                ),
        )
    }
}

@Composable
private fun Dots(feed: Featured3DFeed) {
    // Slides 0 and 1 light their own dot; every later slide lights the third.
    val index = minOf(feed.current, 2) // past the third slide the middle dot stays active
    // Pill glow follows the dominant color of the face in view, eased over 200ms.
    val glow by animateColorAsState(
        targetValue = glowColor(feed.faces.getOrNull(feed.current)),
        animationSpec = tween(200),
        label = "featured-glow",
    )
    // Alpha 0 hides the dots while keeping their height, so the layout does not shift when a
    // second face appears.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 16.dp)
            .height(8.dp)
            .alpha(if (feed.faces.size > 1) 1f else 0f),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(5) { i ->
            val active = i == index
            // Each dot eases between 6dp and 8dp over 200ms as it gains or loses the active state.
            val dotSize by animateDpAsState(
                if (active) 8.dp else 6.dp,
                animationSpec = tween(200),
                label = "dot$i",
            )
            Box(Modifier.size(dotSize), contentAlignment = Alignment.Center) {
                // Soft glow only behind the active pill.
                if (active) {
                    // requiredSize ignores the 6–8dp parent constraints, so the 16dp glow spills
                    // past the dot, centered by the parent's alignment.
                    Canvas(Modifier.requiredSize(16.dp)) {
                        drawCircle(
                            Brush.radialGradient(
                                listOf(glow.copy(alpha = 0.60f), Color.Transparent),
                            ),
                            radius = size.minDimension / 2f,
                        )
                    }
                }
                // The dot itself is drawn above the glow. It takes the eased glow color when
                // active and dim white otherwise.
                Box(
                    Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(if (active) glow else Color.White.copy(alpha = 0.30f)),
                )
            }
        }
    }
}
