package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.util.LruCache

/** The first frame of each face video played, by video URL, so a replay shows it at once (about 24 MB). */
object PosterCache {
    /**
     * Capacity is in bytes, since sizeOf counts each bitmap's byteCount; least recently used
     * frames go first.
     */
    private val frames = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun get(url: String): Bitmap? = frames.get(url)

    fun put(url: String, frame: Bitmap) { frames.put(url, frame) }
}
