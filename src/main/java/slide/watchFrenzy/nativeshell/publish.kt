package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Publishes the design open in the editor as [title] with [listing]: the doc, renamed, is written
 * to the design directory, which is saved as the draft's new version on the server (a local draft
 * becomes a server one), and the draft is then published. The draft id, the published face id and
 * the face to share are set, and the design is no longer dirty. [progress] follows each step.
 * The listing's access tier is sent only when [confirmed], the sheet's flag that it could be chosen.
 */
internal suspend fun publish(
    context: Context,
    docState: MutableState<StudioDoc>,
    draftIdState: MutableState<String>,
    draft: StudioDraft,
    dirState: MutableState<File>,
    dirtyState: MutableState<Boolean>,
    publishedIdState: MutableState<String>,
    pendingShareState: MutableState<Face?>,
    progress: PublishProgress,
    title: String,
    listing: StudioPublishApi.Listing,
    confirmed: Boolean,
) = withContext(Dispatchers.IO) {
    // Checked before any file is written, so a signed-out publish leaves the design directory
    // untouched.
    if (!ShellApi.isSignedIn()) throw IOException("Sign in to publish")
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    progress.step("Saving your design", 0.15f)
    // The renamed doc goes to disk now but only into docState after the server save succeeds.
    val doc = docState.value.let { it.copy(root = it.root.with("name", title)) }
    val dir = dirState.value
    File(dir, "watch.xml").writeText(doc.xml)
    // Removed so it is not packaged beside the freshly written watch.xml.
    File(dir, "watch.pxml").delete()
    progress.step("Packaging assets", 0.35f)
    val bytes = StudioPublishApi.zip(dir)
    // The state's id wins over the draft's when not blank; a local_ id is sent as empty, which
    // makes the save create a new server draft.
    val known = draftIdState.value.ifBlank { draft.id }.takeUnless { it.startsWith("local_") } ?: ""
    // A blank shape attribute counts as missing, and the draft's shape is used.
    val shape = doc.root["shape"]?.takeIf { it.isNotBlank() } ?: draft.shape
    val draftId = StudioApi.save(known, title, shape, bytes) { "Couldn't save the design" }
    draftIdState.value = draftId
    docState.value = doc
    progress.step("Publishing", 0.7f)
    val (code, o) = ShellApi.postJson(
        "api/studio/draft/${enc(draftId)}/publish",
        JSONObject().put("name", title).put("description", listing.description).put("tags", listing.tags)
            .put("remixable", listing.remixable).put("og_template_id", listing.ogTemplateId ?: JSONObject.NULL)
            .apply { if (confirmed) put("free", listing.free) },
    )
    // This can throw after the save: draftIdState already holds the server id, so a retry saves
    // over that draft rather than making another.
    if (code != 200) throw IOException(o.optString("error").ifBlank { "Couldn't publish" })
    val faceId = o.getString("id")
    publishedIdState.value = faceId
    progress.faceId = faceId
    dirtyState.value = false
    // Fetching the face to share is best effort: any failure leaves pendingShareState null and the
    // publish still succeeds.
    pendingShareState.value = runCatching { ShellApi.parseFace(JSONObject(ShellApi.get("${DevFeatures.serverURL}/api/watch/${enc(faceId)}"))) }.getOrNull()
    progress.step("Published", 1f)
}
