package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes [uri] off the main thread, crops it for the avatar (center square) or the banner and
 *  stores it in the matching state; sets [submitError] if the image can't be decoded. */
internal suspend fun pickProfileImage(
    target: String,
    context: Context,
    uri: Uri,
    submitError: MutableState<String?>,
    avatar: MutableState<Bitmap?>,
    banner: MutableState<Bitmap?>,
) {
    // Decoding and cropping run on Dispatchers.Default so a large image doesn't block the main
    // thread; only the finished bitmap comes back.
    val cropped = withContext(Dispatchers.Default) {
        decodePicked(context, uri)?.let { if (target == "avatar") it.centerSquare() else it.bannerSized() }
    }
    // A null result means the picked file couldn't be decoded, so neither state is touched.
    if (cropped == null) {
        submitError.value = "Please select an image file"
        return
    }
    // Any target other than "avatar" goes to the banner.
    if (target == "avatar") avatar.value = cropped else banner.value = cropped
}
