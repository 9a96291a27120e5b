/*
 * Holds one stack screen's state: an animatable progress, layout coordinates, two optional
 * rectangles and an observable open flag, from which settled is derived.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

internal class StackEntry(val screen: ShellScreen) {
    val progress = Animatable(0f)
    var coords: LayoutCoordinates? = null
    var origin: Rect? = null
    var open by mutableStateOf(false)
    var target by mutableStateOf<Rect?>(null)
    /**
     * True only when open and progress is exactly 1f, so it stays false mid-animation or while
     * closing.
     */
    val settled by derivedStateOf { open && progress.value == 1f }
}
