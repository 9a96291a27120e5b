/*
 * Decodes the picked URI on Dispatchers.Default, off the caller's thread. On success it stores the
 * bitmap and clears coverUrl; on a null result it only sets the error message.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCover(context: Context, uri: Uri, cover: MutableState<Bitmap?>, coverUrl: MutableState<String?>, error: MutableState<String?>) {
  val bmp = withContext(Dispatchers.Default) { decodePicked(context, uri) }
  if (bmp != null) { cover.value = bmp; coverUrl.value = null } else error.value = "Please select an image file"
}
