/*
 * Forwards each tap in this pointer scope to the current LiveFaceView as pixel coordinates.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import lorriza.render.LiveFaceView

private suspend fun PointerInputScope.detectFramedFaceTaps(live: MutableState<LiveFaceView?>) {
	// Taps are dropped while no view is set.
	detectTapGestures(onTap = { p -> liveFaceView(live)?.tap(p.x, p.y) })
}
