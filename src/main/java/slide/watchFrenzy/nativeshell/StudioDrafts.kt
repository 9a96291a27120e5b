package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures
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
    File(d, "watch.pxml").delete()
    val bytes = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            d.walkTopDown().filter { it.isFile }.forEach { f ->
                z.putNextEntry(ZipEntry(f.relativeTo(d).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
    }.toByteArray()
    val name = current.root["name"]?.takeIf { it.isNotBlank() } ?: draft?.name ?: "Untitled"
    val shape = current.root["shape"]?.takeIf { it.isNotBlank() } ?: draft?.shape ?: "R"
    val id = draftId.value ?: draft?.id
    if (!ShellApi.isSignedIn() || draft?.isLocal == true || id?.startsWith("local_") == true) {
        val storage = StudioStorage(context.applicationContext)
        val localId = id?.takeIf { it.startsWith("local_") }?.removePrefix("local_") ?: "w${System.currentTimeMillis()}"
        storage.getWatchFile(localId).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        storage.save(localId, name, System.currentTimeMillis() / 1000)
        draftId.value = "local_$localId"
    } else {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val con = ShellApi.open("${DevFeatures.serverURL}/api/studio/draft/save?id=${enc(id ?: "")}&name=${enc(name)}&shape=${enc(shape)}")
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/octet-stream")
            con.outputStream.use { it.write(bytes) }
            val code = con.responseCode
            val answer = runCatching {
                JSONObject((if (code < 400) con.inputStream else con.errorStream).bufferedReader().use { it.readText() })
            }.getOrDefault(JSONObject())
            if (code != 200) throw IOException(answer.optString("error").ifBlank { "HTTP $code" })
            draftId.value = answer.getString("id")
        } finally {
            con.disconnect()
        }
    }
    dirty.value = false
    StudioEvents.saved++
}
