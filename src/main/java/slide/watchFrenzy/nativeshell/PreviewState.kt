package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lorriza.render.LiveFaceView
import lorriza.render.WMRender

// The face preview's state reads and writes, shared by its helper files.

internal fun setLiked(liked: MutableState<Boolean>, v: Boolean) { liked.value = v }
internal fun setLikeDelta(likeDelta: MutableState<Int>, v: Int) { likeDelta.value = v }
internal fun likeDeltaValue(likeDelta: MutableState<Int>): Int = likeDelta.value
internal fun readLikeBurst(likeBurst: MutableState<Int>): Int = likeBurst.value
internal fun liveFaceView(live: MutableState<LiveFaceView?>): LiveFaceView? = live.value
internal fun currentWatchFile(watchFile: MutableState<File?>): File? = watchFile.value
internal fun setOpening(opening: MutableState<Boolean>, v: Boolean) { opening.value = v }
internal fun isShifting(shifting: MutableState<Boolean>): Boolean = shifting.value
internal fun selectedColor(ucolor: MutableState<Int?>): Int? = ucolor.value

/** Selects share template page [i] from the thumbnail strip. */
internal fun shareTemplateClick(scope: CoroutineScope, pager: PagerState, i: Int) {
    // Launched so the click returns at once while the page scrolls.
    scope.launch { scrollPagerToPage(pager, i) }
}

/** Live values (battery, weather, steps, ...) into the preview's table and the renderer's. */
internal fun SnapshotStateMap<String, Double>.applyLive(values: Map<String, Double>) {
    putAll(values)
    // Sent to the renderer only when its native side is available; each key on its own, so one
    // failing key doesn't stop the rest.
    if (WMRender.available) for ((k, v) in values) runCatching { WMRender.nativeSetPreview(k, v) }
}

/**
 * Raises the info panel over the preview: the drag offset springs back to rest and the panel rises
 * to its full height [panelH]; [toTop] also scrolls its content back to the start.
 */
internal fun showPanel(
    haptics: Haptics,
    scope: CoroutineScope,
    panelUp: MutableState<Boolean>,
    panelScroll: ScrollState,
    panelRise: Animatable<Float, AnimationVector1D>,
    panelDrag: Animatable<Float, AnimationVector1D>,
    panelH: MutableFloatState,
    toTop: Boolean,
) {
    // The tap is felt only when the panel was down, not on a repeat call.
    if (!panelUp.value) haptics.tap()
    panelUp.value = true
    // The drag and rise animations run side by side in their own coroutines.
    scope.launch { panelDrag.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 250f)) }
    // Held at least 1 so an unmeasured panel, height 0, still gets a nonzero target.
    scope.launch { panelRise.animateTo(panelH.floatValue.coerceAtLeast(1f), tween(320)) }
    if (toTop) scope.launch { panelScroll.animateScrollTo(0) }
}
