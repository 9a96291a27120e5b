package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the picked image off the main thread and stores it as the comment
 * photo; an image that can't be decoded clears the photo.
 */
internal suspend fun pickPhoto(
    context: Context,
    uri: Uri,
    photo: MutableState<Pair<Bitmap, ByteArray>?>,
) {
    // Decoding and re-encoding run on Default so the main thread is never blocked.
    photo.value = withContext(Dispatchers.Default) { decodePhoto(context, uri) }
}

private fun decodePhoto(
    context: Context,
    uri: Uri,
): Pair<Bitmap, ByteArray>? {
    // An unreadable image yields null, which clears any earlier photo.
    val src = decodePicked(context, uri) ?: return null
    return commentPhoto(src)
}
