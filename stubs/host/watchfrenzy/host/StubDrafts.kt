// The backend replacement's studio drafts (not the app's code): each signed-in user's saved designs
// (seed "drafts"), listed newest first, their .watch packages (an uploaded save, else one built from the
// draft's name, shape and colour), saves that store a new version, duplicates, deletes (a published
// draft takes its face with it) and listing edits of a published draft's face.
package watchfrenzy.host

import org.json.JSONArray
import org.json.JSONObject

internal object DraftsRoutes {
    val all = listOf(
        Route("GET", "/api/studio/drafts") { r ->
            val me = r.me().getString("id")
            json(JSONObject().put("drafts", JSONArray(Data.list("drafts").filter { it.getString("author") == me }
                .sortedByDescending { it.getString("edited") }.map { view(it) })))
        },
        // By draft id or by the id of its published face; a face of mine with no draft yet gets one.
        Route("GET", "/api/studio/draft/{key}/watch") { r ->
            val me = r.me()
            val key = r.param(0)
            val d = mine(me, key) ?: Data.face(key)?.takeIf { it.getString("author") == me.getString("id") }?.let { f ->
                JSONObject().put("id", Data.newId()).put("author", f.getString("author")).put("name", f.getString("title"))
                    .put("shape", f.getString("shape")).put("color", f.getString("color")).put("published", f.getString("id"))
                    .put("version", 1).put("edited", Data.now()).put("changes", false).also { Data.add("drafts", it) }
            } ?: fail(404, "No such draft")
            Resp(200, "application/octet-stream", watch(d), listOf("X-Draft-Id" to d.getString("id")))
        },
        // Body: the .watch; query: id (absent or unknown: a new draft), name, shape.
        Route("POST", "/api/studio/draft/save") { r ->
            val me = r.me().getString("id")
            if (r.body.isEmpty()) fail(400, "The design is empty")
            val d = r.q["id"]?.let { mine(r.me(), it) }
                ?: JSONObject().put("id", Data.newId()).put("author", me).put("color", "000000").put("published", "")
                    .put("version", 0).also { Data.add("drafts", it) }
            d.put("name", r.q["name"]?.ifBlank { null } ?: d.optString("name", "Untitled")).put("shape", r.q["shape"]?.ifBlank { null } ?: d.optString("shape", "R"))
                .put("version", d.getInt("version") + 1).put("edited", Data.now()).put("changes", d.getString("published").isNotEmpty())
            Data.files["/studio/drafts/${d.getString("id")}.watch"] = "application/octet-stream" to r.body
            json(view(d))
        },
        Route("POST", "/api/studio/draft/{id}/duplicate") { r ->
            val d = mine(r.me(), r.param(0)) ?: fail(404, "No such draft")
            val copy = JSONObject(d.toString()).put("id", Data.newId()).put("name", d.getString("name") + " copy").put("published", "")
                .put("version", 1).put("edited", Data.now()).put("changes", false)
            Data.files["/studio/drafts/${copy.getString("id")}.watch"] = "application/octet-stream" to watch(d)
            Data.add("drafts", copy)
            json(view(copy))
        },
        Route("POST", "/api/studio/draft/{id}/delete") { r ->
            val me = r.me()
            val key = r.param(0)
            val d = mine(me, key)
            val face = Data.face(d?.getString("published")?.ifEmpty { null } ?: key)?.takeIf { it.getString("author") == me.getString("id") }
            if (d == null && face == null) fail(404, "No such draft")
            d?.let { Data.remove("drafts", it); Data.files.remove("/studio/drafts/${it.getString("id")}.watch") }
            face?.let { Data.remove("faces", it) }
            ok()
        },
        // The listing of a published draft's face: {name, description, tags}.
        Route("POST", "/api/studio/draft/{id}/details") { r ->
            val me = r.me()
            val d = mine(me, r.param(0)) ?: fail(404, "No such draft")
            val f = Data.face(d.getString("published").ifEmpty { null }) ?: fail(400, "That draft isn't published")
            val name = r.json.optString("name").trim()
            if (name.length < 5) fail(400, "Watch name must be at least 5 characters")
            f.put("title", name).put("description", r.json.optString("description")).put("tags", r.json.optString("tags"))
            d.put("name", name)
            ok()
        },
    )

    private fun mine(me: JSONObject, key: String) = Data.list("drafts")
        .firstOrNull { it.getString("author") == me.getString("id") && (it.getString("id") == key || it.getString("published") == key) }

    private fun view(d: JSONObject): JSONObject {
        val f = Data.face(d.getString("published").ifEmpty { null })
        return JSONObject().put("id", d.getString("id")).put("name", d.getString("name")).put("device", "wear")
            .put("shape", d.getString("shape")).put("published_id", f?.getString("id") ?: "")
            .put("unpublished_changes", d.optBoolean("changes")).put("version", d.getInt("version"))
            .put("last_edited", d.getString("edited")).put("preview_url", "${Data.base}/studio/previews/${d.getString("id")}.png")
            .put("tags", f?.optString("tags") ?: "").put("published_date", f?.getString("created") ?: "")
            .put("build_source", "studio")
    }

    private fun watch(d: JSONObject): ByteArray = Data.files["/studio/drafts/${d.getString("id")}.watch"]?.second
        ?: Data.watchPackage(JSONObject().put("title", d.getString("name")).put("shape", d.getString("shape")).put("color", d.getString("color")))
}
