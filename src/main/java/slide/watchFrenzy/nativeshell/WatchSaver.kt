package slide.watchFrenzy.nativeshell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the watch file to [uri] and reports the result in [toast]. */
internal suspend fun saveWatch(file: File, context: Context, uri: Uri, toast: MutableState<String?>) {
    // The copy runs on the IO dispatcher; the toast is set after it returns, in the caller's
    // context.
    val ok = withContext(Dispatchers.IO) { copyWatchToUri(context, uri, file) }
    toast.value = if (ok) "Saved ${file.name}" else "Couldn't save"
}
