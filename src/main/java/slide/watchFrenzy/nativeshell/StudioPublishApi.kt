package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Studio publish and build calls: who may set a listing's access tier, a published watch's
 *  listing, the share-card templates, the Wear build of a design, zipping and .aab previews. */
object StudioPublishApi {

    /** The store listing of a design: text, tags, access tier, remixing and the share-card template. */
    data class Listing(
        val description: String = "",
        val tags: String = "",
        val free: Boolean = true,
        val remixable: Boolean = true,
        val ogTemplateId: String? = null,
    )

    /** A share-card template the listing's share image can be made from. */
    data class ShareTemplate(val id: String, val name: String, val thumb: String?)

    /** Whether this session may choose a listing's access tier: signed-in partner designers only. */
    suspend fun studioAccess(): Boolean {
        val me = ShellApi.myUserId() ?: return false
        return runCatching { me in ShellApi.partnerIds() }.getOrDefault(false)
    }

    /** The listing of the published watch [id], or null when it can't be fetched. */
    suspend fun listing(id: String): Listing? = withContext(Dispatchers.IO) {
        runCatching {
            val o = JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/${URLEncoder.encode(id, "UTF-8")}"))
            Listing(
                description = o.optString("description"),
                tags = o.optString("tags"),
                free = o.optBoolean("is_free", true),
                remixable = o.optBoolean("is_remixable", true),
                ogTemplateId = o.optString("og_template_id").takeIf { it.isNotBlank() && it != "null" },
            )
        }.getOrNull()
    }

    /** The share-card templates for [device]; empty when they can't be fetched. */
    suspend fun shareTemplates(device: String): List<ShareTemplate> =
        runCatching { ShellApi.shareTemplateList(device) }.getOrDefault(emptyList())
            .map { ShareTemplate(it.id, it.name, ShellApi.shareTemplateThumbUrl(it.id)) }

    /**
     * The Wear build of [doc]: its `watch.xml` with the design's assets from [dir], laid out in a
     * fresh `wear-build` folder under [cacheDir], which is returned.
     */
    suspend fun wearBuild(doc: StudioDoc, dir: File, cacheDir: File): File = withContext(Dispatchers.IO) {
        val out = File(cacheDir, "wear-build").apply { deleteRecursively(); mkdirs() }
        dir.listFiles().orEmpty().filter { it.isDirectory }.forEach { it.copyRecursively(File(out, it.name), overwrite = true) }
        File(out, "watch.xml").writeText(doc.xml)
        out
    }

    /** The files under [dir] as a zip, each named by its path relative to [dir]. */
    fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * The preview image of an .aab bundle (the first image entry named like a preview) and the
     * watch name from the `name` of its raw watch-face XML's root, when the bundle has them.
     */
    fun aabPreview(bytes: ByteArray): Pair<Bitmap?, String?> {
        var preview: Bitmap? = null
        var name: String? = null
        val rootName = Regex("<(?:WatchFace|Watch)\\b[^>]*?\\bname=\"([^\"]+)\"")
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                val file = e.name.substringAfterLast('/').lowercase()
                if (preview == null && "preview" in file && file.substringAfterLast('.') in setOf("png", "webp", "jpg", "jpeg")) {
                    val data = zip.readBytes()
                    preview = BitmapFactory.decodeByteArray(data, 0, data.size)
                } else if (name == null && "/raw/" in e.name && file.endsWith(".xml")) {
                    name = rootName.find(String(zip.readBytes()))?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                }
                e = zip.nextEntry
            }
        }
        return preview to name
    }
}
