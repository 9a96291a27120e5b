// The backend replacement's drop upload (not the app's code): POST /api/drops takes a multipart form
// (item_id, caption, media_type, media, optional cover) from a signed-in user, keeps the media and its
// thumbnail as served files and adds the drop to the feeds of /api/drops. Recents (/api/recents) name
// the faces a user can post about.
package watchfrenzy.host

import org.json.JSONObject

internal object DropRoutes {
    val all = listOf(
        Route("POST", "/api/drops") { r ->
            val me = r.me()
            val parts = r.parts().toMap()
            fun text(k: String) = parts[k]?.let { String(it, Charsets.UTF_8) }.orEmpty().trim()
            val face = Data.face(text("item_id")) ?: fail(404, "No such watch face")
            val video = text("media_type") == "video"
            val media = parts["media"]?.takeIf { it.isNotEmpty() } ?: fail(400, "No media")
            val cover = parts["cover"]?.takeIf { it.isNotEmpty() }
            if (video && cover == null) fail(400, "A video needs a cover image")
            val id = "d" + Data.newId(8)
            Data.files["/drops/$id.${if (video) "mp4" else "jpg"}"] = (if (video) "video/mp4" else "image/jpeg") to media
            Data.files["/drops/${id}_thumb.jpg"] = "image/jpeg" to (cover ?: media)
            Data.add("drops", JSONObject().put("id", id).put("user", me.getString("id")).put("item", face.getString("id"))
                .put("type", if (video) "video" else "image").put("caption", text("caption")).put("created", Data.now())
                .put("likes", org.json.JSONArray()).put("syncs", 0))
            json(JSONObject().put("drop_id", id))
        },
    )
}
