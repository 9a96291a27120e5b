/*
 * Keeps one recovery snapshot of a studio design under the app's files directory: save writes a
 * copy of the design folder plus a meta.json, and restore, unsavedDesign and openUnsaved read it
 * back only while meta accepts it. The snapshot is tied to the user id that ShellApi.myUserId
 * returns and expires after thirty days, and clear or the next save replaces it.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import java.io.File
import kotlin.Pair
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StudioRecovery {
    private fun root(c: Context) = File(c.filesDir, "studio-recovery")

    /**
     * Returns null when meta.json is missing or unparsable, when its user differs from the current
     * one, or when it is 30 days or more old, which is 2,592,000,000 ms; a missing user id on both
     * sides counts as a match.
     */
    private fun meta(c: Context): JSONObject? {
        val o = try {
            JSONObject(File(root(c), "meta.json").readText())
        } catch (_: Throwable) { null } ?: return null
        return if (o.optString("user") != (ShellApi.myUserId() ?: "")) null
        else if (System.currentTimeMillis() - o.optLong("time") >= 30L * 24 * 60 * 60 * 1000) null
        else o
    }

    @Throws(JSONException::class)
    fun save(c: Context, keys: List<String>, isNew: Boolean, name: String, shape: String, folder: File, xml: String) {
        // The new snapshot is built completely in a sibling directory and only then swapped in, so
        // the old one stays in place until the new one is fully written.
        val tmp = File(c.filesDir, "studio-recovery-tmp")
        tmp.deleteRecursively(); tmp.mkdirs()
        val d = File(tmp, "design")
        folder.copyRecursively(d, true)
        // The stored design carries the given xml as watch.xml and drops any watch.pxml copied
        // from the folder.
        File(d, "watch.pxml").delete()
        File(d, "watch.xml").writeText(xml)
        File(tmp, "meta.json").writeText(
            JSONObject().put("keys", JSONArray(keys)).put("isNew", isNew).put("name", name).put("shape", shape)
                .put("user", ShellApi.myUserId() ?: "").put("time", System.currentTimeMillis()).toString(),
        )
        root(c).deleteRecursively()
        tmp.renameTo(root(c))
    }

    @Throws(JSONException::class)
    fun restore(c: Context, ids: List<String>, into: File): Boolean {
        val m = meta(c) ?: return false
        // Only snapshots of existing designs are restored here; snapshots of new designs are
        // reached through unsavedDesign and openUnsaved instead.
        if (m.optBoolean("isNew")) return false
        val keys = m.getJSONArray("keys")
        val keyList = (0 until keys.length()).map { keys.getString(it) }
        // Restores only when at least one saved key is in ids; the target is emptied first, so its
        // old contents are gone even if the copy then fails.
        if (keyList.none { it in ids }) return false
        into.deleteRecursively()
        return File(root(c), "design").copyRecursively(into, true)
    }

    // Name and shape of a recovered design that was never saved
    fun unsavedDesign(c: Context): Pair<String, String>? {
        val m = meta(c) ?: return null
        if (!m.optBoolean("isNew")) return null
        return m.optString("name") to m.optString("shape")
    }

    fun openUnsaved(c: Context): StudioDraft? {
        val (name, shape) = unsavedDesign(c) ?: return null
        val tmp = File(c.cacheDir, "studio-import-${System.currentTimeMillis()}")
        val ok = File(root(c), "design").copyRecursively(tmp, true)
        if (!ok) return null
        // The snapshot is cleared only after the copy succeeded, so a failed copy keeps it for a
        // later attempt.
        clear(c)
        return StudioDraft("import-${System.currentTimeMillis()}", name, "wear", shape, "", null, false, 0, null, "import:${tmp.path}")
    }

    fun clear(c: Context) {
        root(c).deleteRecursively()
    }
}
