// The backend replacement's studio publishing (not the app's code): a saved draft of the signed-in
// user becomes a face of theirs, or updates the face it was published as, with the listing sent;
// only partner designers choose the access tier (a new face is otherwise free).
package watchfrenzy.host

import org.json.JSONObject

internal object StudioPublishRoutes {
    val all = listOf(
        // Body: {name, description, tags, free, remixable, og_template_id} -> {id, update}.
        Route("POST", "/api/studio/draft/{id}/publish") { r ->
            val me = r.me()
            val d = Data.list("drafts").firstOrNull { it.getString("author") == me.getString("id") && it.getString("id") == r.param(0) }
                ?: fail(404, "No such draft")
            val b = r.json
            val name = b.optString("name").trim()
            if (name.length < 5) fail(400, "Watch name must be at least 5 characters")
            val old = Data.face(d.optString("published").ifEmpty { null })?.takeIf { it.getString("author") == me.getString("id") }
            val f = old ?: JSONObject().put("id", Data.newId()).put("author", me.getString("id")).put("shape", d.optString("shape", "R"))
                .put("color", d.optString("color", "000000")).put("features", "").put("free", true).put("installs", 0).put("week", 0)
                .put("prev", 0).put("shares", 0).put("views", 0).put("created", Data.now()).put("wff", false).put("device", "wear")
                .put("build", "studio").also { Data.add("faces", it) }
            f.put("title", name).put("description", b.optString("description")).put("tags", b.optString("tags"))
                .put("remix", b.optBoolean("remixable", true)).put("og", (b.opt("og_template_id") as? String) ?: "")
            if (me.optBoolean("partner") && b.has("free")) f.put("free", b.getBoolean("free"))
            d.put("published", f.getString("id")).put("name", name).put("changes", false).put("edited", Data.now())
            json(JSONObject().put("id", f.getString("id")).put("update", old != null))
        },
    )
}
