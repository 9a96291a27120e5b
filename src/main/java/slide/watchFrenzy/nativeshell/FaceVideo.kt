package slide.watchFrenzy.nativeshell

import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import coil.compose.AsyncImage
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private const val START_DELAY_MS = 150L

/**
 * The default gives a fresh gate when none is provided, so scrolling is never reported and only
 * visibility controls playback.
 */
val LocalVideoGate = staticCompositionLocalOf { VideoGate() }
val LocalVideoVisible = compositionLocalOf { true }

/**
 * Plays a face's video on a [TextureView] using a player borrowed from [VideoPool].
 *
 * - The decoded frame is scaled by `max(viewW/videoW, viewH/videoH)` about the
 *   view's center so it fills the view edge-to-edge (crop to fill).
 * - A cached frame from [PosterCache] (or else [still]) is drawn underneath and
 *   the video fades in over it once the first frame renders.
 *
 * The player is acquired only after the face is visible, a short delay has
 * passed and scrolling has stopped; it plays only while visible and not
 * scrolling, and is returned to the pool when the effect ends.
 */
@Composable
fun FaceVideo(
    url: String,
    modifier: Modifier = Modifier,
    // Image shown under the video when no cached frame exists for [url].
    still: String? = null
) {
    // Keyed on url so a new video starts hidden again.
    var ready by remember(url) { mutableStateOf(false) }
    val posterFrame = remember(url) { PosterCache.get(url)?.asImageBitmap() }
    val videoAlpha by animateFloatAsState(if (ready) 1f else 0f, tween(200), label = "video")
    // Set by the AndroidView factory once the TextureView exists; the effect
    // below is keyed on it so binding starts only when there is a surface.
    val videoView = remember { mutableStateOf<TextureView?>(null) }
    val view = videoView.value
    val ctx = LocalContext.current
    val gate = LocalVideoGate.current
    val visible = LocalVideoVisible.current

    // Wait until visible, then a short delay, then until scrolling stops,
    // before taking a player from the pool.
    val visibleState = rememberUpdatedState(visible)
    LaunchedEffect(url, view) {
        // Until the factory supplies the view there is nothing to bind. The effect reruns once it
        // is set.
        val tv = view ?: return@LaunchedEffect
        snapshotFlow { visibleState.value }.first { it }
        delay(START_DELAY_MS)
        snapshotFlow { gate.scrolling }.first { !it }
        val player = VideoPool.acquire(ctx)
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                // Multiply by the pixel aspect ratio so anamorphic video gets its displayed width
                // rather than its stored width.
                val w = size.width * size.pixelWidthHeightRatio
                val h = size.height.toFloat()
                val viewW = tv.width
                val viewH = tv.height
                // Size events can arrive before layout, when the view is still 0x0. Skip them
                // rather than divide by zero.
                if (w <= 0f || h <= 0f || viewW == 0 || viewH == 0) return
                // Center + crop-to-fill: scale the decoded frame so it covers
                // the whole view, pivoting about the view's center.
                val cover = max(viewW / w, viewH / h)
                val m = Matrix().apply {
                    // TextureView already stretches the frame to the view's size, so each axis is
                    // scaled relative to that stretch. Example: a 1920x1080 video in a 1080x1080
                    // view gives cover = max(0.5625, 1) = 1, so x scales by 1920/1080 ≈ 1.78 and y
                    // by 1, and the sides are cropped.
                    setScale(cover * w / viewW, cover * h / viewH, viewW / 2f, viewH / 2f)
                }
                tv.setTransform(m)
            }

            override fun onRenderedFirstFrame() {
                ready = true
                // Capture a frame as the poster for next time, unless scrolling.
                if (PosterCache.get(url) == null) {
                    tv.postDelayed({
                        // Recheck after the delay, since scrolling may have started or the surface
                        // may have gone away in the meantime.
                        if (gate.scrolling || !tv.isAvailable || tv.width <= 0) return@postDelayed
                        tv.getBitmap(tv.width, tv.height)?.let { PosterCache.put(url, it) }
                    }, 300L)
                }
            }
        }
        // collect never completes on its own. The effect ends only by cancellation (url or view
        // change, or leaving composition), and finally then returns the player.
        try {
            player.addListener(listener)
            player.setVideoTextureView(tv)
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            // Play only while visible and not scrolling.
            snapshotFlow { !gate.scrolling && visibleState.value }
                .collect { wantsPlay ->
                    player.playWhenReady = wantsPlay
                }
        } finally {
            // Detach before recycling so the next borrower gets no callbacks or surface tied to
            // this view.
            player.removeListener(listener)
            player.clearVideoTextureView(tv)
            VideoPool.recycle(player)
        }
    }

    // The poster (cached frame, or else the still) sits under the video view,
    // both center-cropped to fill the box.
    Box(modifier = modifier) {
        if (posterFrame != null) {
            Image(
                bitmap = posterFrame,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else if (still != null) {
            AsyncImage(
                model = still,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
        AndroidView(
            factory = { ctx2 ->
                TextureView(ctx2).apply {
                    isOpaque = false  // let the poster show through before ready
                    // Writing state here triggers recomposition, which restarts the effect with a
                    // non-null view.
                    videoView.value = this
                }
            },
            // Fade the live video in over the poster (no abrupt swap-in).
            modifier = Modifier
                .matchParentSize()
                .alpha(videoAlpha)
        )
    }
}
