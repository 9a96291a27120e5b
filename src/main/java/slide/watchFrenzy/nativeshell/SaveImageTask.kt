package slide.watchFrenzy.nativeshell

import android.content.Context
import android.net.Uri

/** Saves the picked image into [dir]; yields the saved name with its width and height. */
@Throws(Exception::class)
fun saveImageTask(context: Context, uri: Uri, dir: java.io.File): Triple<String, Int, Int>? =
    StudioImageImport.save(context, uri, dir)
