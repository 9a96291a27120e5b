// The backend replacement's studio and sharing endpoints (not the app's code): published components
// (bundles uploaded through a signed URL on this server), expressions with stars, the asset catalogs,
// hands drawn as plain SVG bars, catalog fonts (a copy of a font file this machine has, shipped as
// stubs/data/AndroidClock.ttf), share templates, and share cards composed onto the template's colour.
package watchfrenzy.host

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every route from the shared in-memory Data. Uploads take two steps: /api/upload/sign
 * returns a PUT target under /uploads/, and the PUT stores the body in Data.files under that key.
 * Component-publish checks that this stored bundle exists before it adds a component with the
 * first free slug (root, then root-2, root-3). Routes that change an owned item need a signed-in
 * user (401 otherwise) and answer 403 when the item belongs to someone else. One publish call both
 * creates and updates an expression, and expressions are ordered by star count unless sort=new.
 * Share cards take the multipart parts t, w and one or more frame parts: a single frame comes back
 * as a JPEG, several as base64 strings in JSON.
 */
internal object Studio {
    private fun get(p: String, fn: (Req) -> Resp) = Route("GET", p, fn)
    private fun post(p: String, fn: (Req) -> Resp) = Route("POST", p, fn)

    val all = listOf(
        // ── uploads: a signed URL here takes one PUT, and the file is then served at its key ──
        get("/api/upload/sign") { r ->
            r.me()
            val key = r.q["file_name"]?.trim('/')?.takeIf { it.isNotEmpty() && ".." !in it } ?: fail(400, "file_name is required")
            json(JSONObject().put("signed_request", "${Data.base}/uploads/$key").put("url", "${Data.base}/$key"))
        },
        Route("PUT", "/uploads/{*}") { r ->
            Data.files["/" + r.param(0)] = (r.headers.getFirst("Content-Type") ?: "application/octet-stream") to r.body
            ok()
        },

        // ── components ──
        get("/api/components") { r ->
            val mine = if (r.q["mine"] == "1") r.me().getString("id") else null
            val l = Data.list("components").filter { mine == null || it.getString("author") == mine }
            val sorted = if (r.q["sort"] == "popular" || r.q["sort"] == null) l.sortedByDescending { it.getInt("installs") }
                else l.sortedByDescending { it.getString("created") }
            json(JSONArray(sorted.take(r.int("limit", 100)).map { c ->
                val id = c.getString("id")
                JSONObject().put("id", id).put("name", c.getString("name")).put("slug", c.getString("slug"))
                    .put("thumbnail_url", "${Data.base}/components/$id.webp").put("bundle_url", "${Data.base}/components/$id.wcomponent")
                    .put("description", c.optString("description")).put("tags", c.optString("tags")).put("installs", c.getInt("installs"))
                    .put("author", Data.user(c.getString("author"))?.getString("username") ?: "").put("created_at", c.getString("created"))
            }))
        },
        post("/api/component-publish") { r ->
            val me = r.me()
            val id = r.json.optString("componentId").ifBlank { fail(400, "componentId is required") }
            if ("/components/$id.wcomponent" !in Data.files) fail(400, "Upload the component bundle first")
            if (Data.list("components").any { it.getString("id") == id }) fail(409, "That component is already published")
            val name = r.json.optString("name").trim().ifEmpty { fail(400, "Give the component a name") }
            val root = Data.slug(name).ifEmpty { "component" }
            val slug = generateSequence(1) { it + 1 }.map { if (it == 1) root else "$root-$it" }.first { s -> Data.list("components").none { it.getString("slug") == s } }
            Data.add("components", JSONObject().put("id", id).put("slug", slug).put("name", name).put("author", me.getString("id"))
                .put("description", r.json.optString("description")).put("tags", r.json.optString("tags")).put("installs", 0)
                .put("created", Data.now()).put("layerCount", r.json.optInt("layerCount")))
            json(JSONObject().put("slug", slug).put("id", id))
        },
        post("/api/component/{slug}/edit") { r ->
            val c = ownComponent(r)
            for (k in listOf("name", "description", "tags")) if (r.json.has(k)) c.put(k, r.json.getString(k))
            ok()
        },
        post("/api/component/{slug}/delete") { r ->
            Data.remove("components", ownComponent(r))
            ok()
        },
        post("/api/component-events") { r ->
            val c = Data.list("components").firstOrNull { it.getString("id") == r.json.optString("component_id") } ?: fail(404, "No such component")
            if (r.json.optString("event_type") == "install") c.put("installs", c.getInt("installs") + 1)
            ok()
        },

        // ── expressions ──
        get("/api/expressions") { r ->
            val me = r.user
            val l = if (r.q["mine"] == "1") r.me().getString("id").let { id -> expressions().filter { it.getString("author") == id } }
                else expressions().filter { it.getString("visibility") == "public" || it.getString("author") == me?.getString("id") }
            val sorted = if (r.q["sort"] == "new") l.reversed() else l.sortedByDescending { it.strs("stars").size }
            json(JSONArray(sorted.take(r.int("limit", 100)).map { e ->
                val out = JSONObject()
                for (k in listOf("id", "name", "shortcut", "expression", "description", "visibility", "category", "attribute_type")) out.put(k, e.opt(k))
                out.put("star_count", e.strs("stars").size).put("starred", me != null && me.getString("id") in e.strs("stars"))
                    .put("author", Data.user(e.getString("author"))?.getString("username") ?: "")
            }))
        },
        post("/api/expression-publish") { r ->
            val me = r.me().getString("id")
            val b = r.json
            if (b.optString("name").isBlank() || b.optString("expression").isBlank()) fail(400, "A name and an expression are needed")
            val id = b.optString("expressionId").ifBlank { Data.newId(8) }
            val e = expressions().firstOrNull { it.getString("id") == id }
                ?: JSONObject().put("id", id).put("author", me).put("stars", JSONArray()).also { Data.add("expressions", it) }
            if (e.getString("author") != me) fail(403, "Not your expression")
            e.put("name", b.getString("name")).put("expression", b.getString("expression")).put("description", b.optString("description"))
                .put("visibility", b.optString("visibility", "public")).put("category", b.optString("category", "other"))
                .put("attribute_type", nul(b.optString("attributeType").ifBlank { null })).put("shortcut", b.optString("shortcut"))
            json(JSONObject().put("ok", true).put("id", id))
        },
        post("/api/expression/{id}/star") { r ->
            val me = r.me().getString("id")
            val e = expressions().firstOrNull { it.getString("id") == r.param(0) } ?: fail(404, "No such expression")
            e.mark("stars", me, me !in e.strs("stars"))
            json(JSONObject().put("starred", me in e.strs("stars")).put("star_count", e.strs("stars").size))
        },
        post("/api/expression/{id}/delete") { r ->
            val e = expressions().firstOrNull { it.getString("id") == r.param(0) } ?: fail(404, "No such expression")
            if (e.getString("author") != r.me().getString("id")) fail(403, "Not your expression")
            Data.remove("expressions", e)
            ok()
        },

        // ── assets and fonts ──
        get("/get_assets/{kind}/featured") { r ->
            val rows = Data.db.getJSONObject("assetCatalog").optJSONArray(r.param(0)) ?: fail(404, "No such asset kind")
            val sections = List(rows.length()) { rows.getJSONArray(it) }
            val text = (listOf(sections.joinToString(",") { it.getString(0) }) +
                sections.map { s -> s.getJSONArray(1).let { a -> List(a.length()) { a.getString(it) } }.joinToString(",") }).joinToString("\n")
            Resp(200, "text/plain; charset=utf-8", text.toByteArray())
        },
        get("/assets/hands/hands.json") { _ ->
            json(JSONObject().put("hands", JSONArray(Data.list("hands").map {
                JSONObject().put("id", it.getString("id")).put("type", it.getString("type")).put("file", it.getString("file")).put("pivot", it.getJSONArray("pivot"))
            })))
        },
        get("/assets/hands/{file}") { r ->
            val h = Data.list("hands").firstOrNull { it.getString("file") == r.param(0) } ?: fail(404, "No such hand")
            val (w, ht) = h.getInt("w") to h.getInt("h")
            Resp(200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$w\" height=\"$ht\" viewBox=\"0 0 $w $ht\">" +
                "<rect x=\"0\" y=\"0\" width=\"$w\" height=\"$ht\" fill=\"#${h.getString("color")}\"/></svg>").toByteArray())
        },
        get("/fonts/{cat}/{file}") { r ->
            val names = Data.db.getJSONObject("fonts").optJSONArray(r.param(0))
            val name = r.param(1).removeSuffix(".ttf")
            if (names == null || (0 until names.length()).none { names.getString(it) == name }) fail(404, "No such font")
            Resp(200, "font/ttf", Studio::class.java.getResource("/" + Data.db.getString("fontFile"))!!.readBytes())
        },

        // ── sharing ──
        get("/api/share-templates/feed") { r ->
            json(JSONObject().put("templates", JSONArray(templates(r.q["device"]).map {
                JSONObject().put("template_id", it.getString("template_id")).put("name", it.getString("name"))
                    .put("bg_width", it.getInt("bg_width")).put("bg_height", it.getInt("bg_height"))
            })))
        },
        post("/api/share-card") { r ->
            val parts = r.parts()
            fun field(k: String) = parts.firstOrNull { it.first == k }?.second?.let { String(it) }
            val t = templates(null).firstOrNull { it.getString("template_id") == field("t") } ?: fail(400, "No such template")
            val width = field("w")?.toIntOrNull()?.coerceIn(16, t.getInt("bg_width")) ?: fail(400, "w is required")
            val frames = parts.filter { it.first == "frame" }.map { card(t, width, it.second) }
            when (frames.size) {
                0 -> fail(400, "No frames")
                1 -> Resp(200, "image/jpeg", frames[0])
                else -> json(JSONObject().put("frames", JSONArray(frames.map { Base64.getEncoder().encodeToString(it) })))
            }
        },
    )

    private fun expressions() = Data.list("expressions")

    private fun ownComponent(r: Req): JSONObject {
        val me = r.me()
        val c = Data.list("components").firstOrNull { it.getString("slug") == r.param(0) } ?: fail(404, "No such component")
        if (c.getString("author") != me.getString("id")) fail(403, "Not your component")
        return c
    }

    private fun templates(device: String?) = Data.list("shareTemplates").filter { device == null || device in it.strs("devices") }

    /** One frame scaled to [width] and centred on the template's background, as JPEG. */
    private fun card(t: JSONObject, width: Int, frame: ByteArray): ByteArray {
        val src = ImageIO.read(ByteArrayInputStream(frame)) ?: fail(400, "A frame isn't an image")
        val (w, h) = t.getInt("bg_width") to t.getInt("bg_height")
        val fh = (src.height.toLong() * width / src.width).toInt().coerceAtMost(h)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color(t.getString("color").toInt(16))
        g.fillRect(0, 0, w, h)
        g.drawImage(src, (w - width) / 2, (h - fh) / 2, width, fh, null)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
    }
}
