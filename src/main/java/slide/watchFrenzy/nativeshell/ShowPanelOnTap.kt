/*
 * Listens for taps on a pointer input area and, on each tap, reveals the panel through showPanel
 * with toTop = false.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

private suspend fun PointerInputScope.showPanelOnTap(
    haptics: Haptics,
    scope: CoroutineScope,
    panelUp: MutableState<Boolean>,
    panelScroll: ScrollState,
    panelRise: Animatable<Float, AnimationVector1D>,
    panelDrag: Animatable<Float, AnimationVector1D>,
    panelH: MutableFloatState,
) {
    // detectTapGestures keeps handling taps until the pointer input coroutine is cancelled, so
    // this call does not return on its own.
    detectTapGestures(onTap = { showPanel(haptics, scope, panelUp, panelScroll, panelRise, panelDrag, panelH, toTop = false) })
}
