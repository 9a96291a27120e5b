package slide.watchFrenzy.nativeshell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Where one Face currently sits on the screen, kept by its id so its window
 * bounds can be read back while its layout is still attached.
 */
object FaceOnScreen {
    /**
     * Holds a single Face; setting another id replaces the previous one.
     */
    private var at: Pair<String, LayoutCoordinates>? = null
    fun set(
        id: String,
        c: LayoutCoordinates,
    ) { at = id to c }

    fun rect(id: String): Rect? {
        // Null when the id differs or the layout is detached, since stale coordinates can't be
        // mapped.
        val (_, where) = at?.takeIf { it.first == id && it.second.isAttached } ?: return null
        return where.localToWindow(Offset.Zero)
            .let { Rect(it, where.localToWindow(Offset(where.size.width.toFloat(), where.size.height.toFloat()))) }
            .takeIf { !it.isEmpty }
    }
    fun clear(id: String) {
        // Clears only if this id is still held, so a newer Face isn't dropped.
        if (at?.first == id) at = null
    }
}
