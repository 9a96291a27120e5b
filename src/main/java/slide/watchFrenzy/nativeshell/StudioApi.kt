package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lorriza.render.WMRender
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.LegacyMigrator
import slide.watchFrenzy.StudioStorage

/**
 * The studio's drafts: the signed-in user's drafts on the server (S/api/studio/...), the local ones
 * kept in [StudioStorage] (ids `local_<id>`), and previews rendered from a design's XML.
 */
object StudioApi {

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The signed-in user's server drafts, most recently edited first. */
    suspend fun drafts(): List<StudioDraft> = withContext(Dispatchers.IO) {
        // A reply without a "drafts" array gives an empty list rather than an error.
        val a = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/studio/drafts")).optJSONArray("drafts") ?: JSONArray()
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            StudioDraft(
                o.getString("id"), o.optString("name", "Untitled"), o.optString("device", "wear"), o.optString("shape", "R"),
                o.optString("sub_style"), o.optString("published_id").ifBlank { null }, o.optBoolean("unpublished_changes"),
                o.optInt("syncs"), o.optString("preview_url").ifBlank { null }, null, o.optString("build_source"),
                o.optInt("version"), o.optString("last_edited"), o.optString("tags"), o.optString("published_date"),
            )
        }
    }

    /** The drafts kept on this device, newest first. */
    fun localDrafts(ctx: Context): List<StudioDraft> {
        val storage = StudioStorage(ctx.applicationContext)
        return storage.getWatches().map { w ->
            val preview = File(ctx.filesDir, "studio/previews/${w.id}.jpg")
            StudioDraft(
                "local_${w.id}", w.name, "wear", localShape(storage.getWatchFile(w.id)), "", null, false, 0,
                if (preview.exists()) preview.toURI().toString() else null, lastEdited = w.lastModified.toString(),
            )
        }
    }

    /** The shape named by the root of a .watch's watch.xml ("R" when it has none). */
    private fun localShape(watch: File): String = runCatching {
        // A missing or unreadable file, a missing watch.xml, or no shape on the Watch tag all end
        // up as "R", because any failure inside runCatching becomes null.
        ZipInputStream(watch.inputStream()).use { z ->
            generateSequence { z.nextEntry }.firstOrNull { it.name == "watch.xml" } ?: return@use null
            // readBytes reads only the current entry, the watch.xml found above. Only the first
            // Watch tag's shape attribute is taken, and a blank value also falls back to "R".
            Regex("""<Watch\b[^>]*\bshape="([^"]*)"""").find(z.readBytes().toString(Charsets.UTF_8))?.groupValues?.get(1)
        }
    }.getOrNull()?.ifBlank { null } ?: "R"

    /** Deletes a draft: a local one from this device, else on the server (with its published face). */
    suspend fun delete(draft: StudioDraft, context: Context? = null) = withContext(Dispatchers.IO) {
        if (draft.isLocal) {
            // A local draft lives in app storage, so deleting it needs a context; without one it
            // fails instead of silently doing nothing.
            val ctx = context ?: throw IOException("No storage for a local draft")
            StudioStorage(ctx.applicationContext).delete(draft.id.removePrefix("local_"))
        } else {
            val (code, o) = ShellApi.postJson("api/studio/draft/${enc(draft.id)}/delete", JSONObject())
            if (code != 200) throw IOException(o.optString("error").ifBlank { "Couldn't delete the draft" })
        }
    }

    /** Copies a draft as a new unpublished one named "<name> copy", beside the original. */
    suspend fun duplicate(draft: StudioDraft, context: Context) = withContext(Dispatchers.IO) {
        if (draft.isLocal) {
            val storage = StudioStorage(context.applicationContext)
            // The new id comes from the clock. A second copy made in the same millisecond gets the
            // same file, and copyTo without overwrite then throws FileAlreadyExistsException.
            val id = "w${System.currentTimeMillis()}"
            // The original's .watch file is read only after LegacyMigrator.buildWatchIfNeeded has
            // run for it.
            LegacyMigrator.buildWatchIfNeeded(context.applicationContext, draft.id.removePrefix("local_"))
            storage.getWatchFile(draft.id.removePrefix("local_")).copyTo(storage.getWatchFile(id))
            // The timestamp is stored in seconds, not milliseconds.
            storage.save(id, "${draft.name} copy", System.currentTimeMillis() / 1000)
        } else {
            val (code, o) = ShellApi.postJson("api/studio/draft/${enc(draft.id)}/duplicate", JSONObject())
            if (code != 200) throw IOException(o.optString("error").ifBlank { "Couldn't duplicate the draft" })
        }
    }

    /** Downloads the .watch of the draft (or published face) [key] into [to]; the draft id it belongs to. */
    /** Saves [bytes] (a zipped design) as a new version of draft [id] ("" for a new one); returns its id. */
    fun save(id: String, name: String, shape: String, bytes: ByteArray, failure: (Int) -> String): String {
        val con = ShellApi.open("${DevFeatures.serverURL}/api/studio/draft/save?id=${enc(id)}&name=${enc(name)}&shape=${enc(shape)}")
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/octet-stream")
            con.outputStream.use { it.write(bytes) }
            val code = con.responseCode
            // HttpURLConnection's inputStream throws for codes of 400 and above, so those read
            // errorStream. A body that isn't JSON, or is missing, leaves an empty object.
            val answer = runCatching {
                JSONObject((if (code < 400) con.inputStream else con.errorStream).bufferedReader().use { it.readText() })
            }.getOrDefault(JSONObject())
            // Any code other than 200 fails, including other 2xx codes. A server message wins over
            // failure(code).
            if (code != 200) throw IOException(answer.optString("error").ifBlank { failure(code) })
            return answer.getString("id")
        } finally {
            con.disconnect()
        }
    }

    /**
     * Downloads the .watch for [key] into [to]. Returns the X-Draft-Id header, or [key] when that
     * header is absent or blank.
     */
    fun download(key: String, to: File): String {
        val con = ShellApi.open("${DevFeatures.serverURL}/api/studio/draft/${enc(key)}/watch")
        try {
            if (con.responseCode != 200) throw IOException("HTTP ${con.responseCode} for draft $key")
            // Creates the target's directories before writing; the file itself is overwritten.
            to.parentFile?.mkdirs()
            con.inputStream.use { i -> to.outputStream().use { i.copyTo(it) } }
            return con.getHeaderField("X-Draft-Id")?.ifBlank { null } ?: key
        } finally {
            con.disconnect()
        }
    }

    /**
     * A [size]-pixel square render of the design [xml] (assets under [dir]); over black unless
     * [transparent]. Null when the renderer isn't there or fails.
     */
    fun snapshot(xml: String, dir: File, size: Int, transparent: Boolean): Bitmap? {
        if (!WMRender.available) return null
        return runCatching {
            val px = WMRender.nativeSnapshotXml(xml, dir.path, size)
            // The renderer returns 4 bytes per pixel. For size 450 that is 450*450*4 = 810000
            // bytes. A shorter buffer returns null from snapshot itself, since the lambda is
            // inline. Any extra bytes are ignored.
            if (px.size < size * size * 4) return null
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(px, 0, size * size * 4))
            // Drawing over black keeps an opaque result from showing whatever lies behind the
            // semi-transparent pixels.
            if (transparent) bmp else Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply { drawColor(Color.BLACK); drawBitmap(bmp, 0f, 0f, null) }
            }
        }.getOrNull()
    }
}
