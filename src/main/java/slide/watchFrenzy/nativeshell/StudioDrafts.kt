package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slide.watchFrenzy.StudioStorage

internal fun setFailed(failed: MutableState<String?>, message: String?) {
    failed.value = message
}

/** Press on a face cell of the Studio tab: readies its preview. */
internal fun studioFaceImageAction(nav: ShellNav, face: Face): () -> Unit = { nav.prepare(ShellScreen.Preview(face)) }

/** Tap on a face cell of the Studio tab: opens its preview. */
internal fun studioFaceSpecAction(nav: ShellNav, face: Face): () -> Unit = { nav.push(ShellScreen.Preview(face)) }

/**
 * Saves the design: [doc] is written to the design directory's watch.xml and the directory is packed
 * as a .watch, kept on this device for a local draft (or when signed out), else saved on the server.
 * [draftId] takes the id it was saved under; [dirty] is cleared and the Studio tab refreshes.
 */
internal suspend fun persist(
    draft: StudioDraft?,
    context: Context,
    dir: MutableState<File?>,
    doc: MutableState<StudioDoc>,
    draftId: MutableState<String?>,
    dirty: MutableState<Boolean>,
) = withContext(Dispatchers.IO) {
    val d = dir.value ?: throw IOException("Nothing to save")
    val current = doc.value
    File(d, "watch.xml").writeText(current.xml)
    // The packed .watch then holds the freshly written watch.xml and no watch.pxml.
    File(d, "watch.pxml").delete()
    // Packed after writing, so the zip has the new watch.xml. Entry paths are relative to the
    // design directory and use "/".
    val bytes = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            d.walkTopDown().filter { it.isFile }.forEach { f ->
                z.putNextEntry(ZipEntry(f.relativeTo(d).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
    }.toByteArray()
    // A blank name or shape on the root counts as missing.
    val name = current.root["name"]?.takeIf { it.isNotBlank() } ?: draft?.name ?: "Untitled"
    val shape = current.root["shape"]?.takeIf { it.isNotBlank() } ?: draft?.shape ?: "R"
    // An id from an earlier save wins, so saving again updates that draft instead of creating
    // another.
    val id = draftId.value ?: draft?.id
    // Once a draft is local it stays local, even after signing in.
    if (!ShellApi.isSignedIn() || draft?.isLocal == true || id?.startsWith("local_") == true) {
        val storage = StudioStorage(context.applicationContext)
        // Only a local_ id is reused; otherwise a new id comes from the clock.
        val localId = id?.takeIf { it.startsWith("local_") }?.removePrefix("local_") ?: "w${System.currentTimeMillis()}"
        storage.getWatchFile(localId).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        storage.save(localId, name, System.currentTimeMillis() / 1000)
        draftId.value = "local_$localId"
    } else {
        // An empty id makes the server create the draft. The id it returns is kept for the next
        // save.
        draftId.value = StudioApi.save(id ?: "", name, shape, bytes) { "HTTP $it" }
    }
    // Reached only when saving succeeded; a thrown error leaves the design marked dirty.
    dirty.value = false
    StudioEvents.saved++
}
