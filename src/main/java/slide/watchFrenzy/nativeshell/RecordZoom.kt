package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/** Hands a face tile's on-screen bounds to ShellZoom; a detached tile records nothing. */
internal fun recordZoom(coords: MutableState<LayoutCoordinates?>, face: Face) {
    // Only an attached tile has root bounds; the face id and its bounds are left in
    // ShellZoom.pending.
    coords.value?.takeIf { it.isAttached }?.let { ShellZoom.pending = face.id to it.boundsInRoot() }
}
