package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.TextureView
import android.view.View

/**
 * Samples the pixels of the rendered Studio watch face. A screen tap is
 * mapped through the TextureView's scale before it indexes into the face's
 * bitmap, and taps outside the view's parent are ignored.
 */
class StudioFaceProbe {
    var view: TextureView? = null

    /** Snapshot of the rendered face, or null if the TextureView has no surface. */
    fun capture(): Bitmap? {
        val tv = view?.takeIf { it.isAvailable } ?: return null
        return tv.bitmap
    }

    /**
     * Pixel coordinates in the face bitmap for a tap at ([screenX],[screenY])
     * in screen space, accounting for the view's scale. Returns null if the
     * tap landed outside the parent or outside the face content.
     */
    fun pixelAt(screenX: Float, screenY: Float): Pair<Int, Int>? {
        val tv = view ?: return null
        val wrapper = tv.parent as? View
        val loc = IntArray(2)
        tv.getLocationOnScreen(loc)
        // A zero or negative scale would break the division, so it falls back to 1.
        val scale = tv.scaleX.takeIf { it > 0f } ?: 1f
        // Example: view at screen x 100 and scale 2, a tap at x 300 gives local x 100.
        val localX = ((screenX - loc[0]) / scale).toInt()
        val localY = ((screenY - loc[1]) / scale).toInt()
        val wrapperScreen: Rect? = wrapper?.let {
            val wl = IntArray(2); it.getLocationOnScreen(wl)
            Rect(wl[0], wl[1], wl[0] + it.width, wl[1] + it.height)
        }
        // Only the unscaled tap point is tested here, against the parent's screen bounds; a view
        // with no View parent skips this check.
        if (wrapperScreen != null && !wrapperScreen.contains(screenX.toInt(), screenY.toInt())) {
            return null
        }
        // Local coordinates are checked against the view's unscaled width and height, with the
        // upper bound excluded.
        if (localX !in 0 until tv.width || localY !in 0 until tv.height) return null
        return localX to localY
    }
}
