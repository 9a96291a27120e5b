package slide.watchFrenzy.nativeshell

import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size
import slide.watchFrenzy.DevFeatures

// Image requests for the native shell, plus background preloading of static assets via Coil.
object ShellImages {

    /// Thumbnail request at the original size, so it shares the cache key of preloaded entries.
    fun thumb(context: Context, face: Face): ImageRequest =
        ImageRequest.Builder(context)
            .data(face.thumbUrl)
            .size(Size.ORIGINAL)
            .build()

    val frameUrl: String
        get() = DevFeatures.serverURL + "/preview-frames/frame_wear_v2.webp"

    val appleFrameUrl: String
        get() = DevFeatures.serverURL + "/preview-frames/frame_apple_v2.webp"

    val installIconUrl: String
        get() = DevFeatures.serverURL + "/images/install-wear.png"

    /// Warms Coil's cache with the wear frame and the install icon.
    fun preload(context: Context) {
        // Uses the app-wide Coil loader, so preloaded entries land in the same cache that display
        // requests read.
        val loader: ImageLoader = Coil.imageLoader(context)
        // The Apple frame is not preloaded here; only the wear frame and install icon are warmed.
        for (url in listOf(frameUrl, installIconUrl)) {
            loader.enqueue(
                ImageRequest.Builder(context)
                    .data(url)
                    .size(Size.ORIGINAL)
                    .build()
            )
        }
    }
}
