package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.StudioStorage

/**
 * A new local studio draft made from the face's .watch [file] ("Customize"): the file is copied
 * into the studio's storage under a fresh id and named after the face.
 */
internal suspend fun customizeDraft(context: Context, face: Face, file: File): StudioDraft = withContext(Dispatchers.IO) {
    val storage = StudioStorage(context.applicationContext)
    val id = "w${System.currentTimeMillis()}"
    val target = storage.getWatchFile(id)
    target.parentFile?.mkdirs()
    file.copyTo(target, overwrite = true)
    val name = face.title.ifBlank { "Untitled" }
    storage.save(id, name, System.currentTimeMillis() / 1000)
    StudioEvents.saved += 1
    StudioDraft("local_$id", name, "wear", face.shape, "", null, false, 0, null)
}
