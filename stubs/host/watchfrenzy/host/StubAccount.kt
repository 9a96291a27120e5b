// The backend replacement's endpoints for the account screens (not the app's code): the signed-in user's
// notifications and marking them read, and the edit-profile form (its fields, whether a username or
// profile link is free, saving it with the avatar and banner images).
package watchfrenzy.host

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal object AccountRoutes {
    private val NAME = Regex("[A-Za-z0-9._]{3,30}")
    private val SLUG = Regex("[a-z0-9][a-z0-9-]{2,30}")

    val all = listOf(
        Route("GET", "/api/notifications") { r ->
            val me = r.me().getString("id")
            val mine = Data.list("notifications").filter { it.getString("user") == me }.sortedByDescending { it.getString("created") }
            json(JSONObject().put("notifications", JSONArray(mine.map(::notification))))
        },
        Route("POST", "/api/notifications/read") { r ->
            val me = r.me().getString("id")
            val ids = r.json.optJSONArray("ids") ?: fail(400, "ids is required")
            val wanted = List(ids.length()) { ids.getLong(it) }.toSet()
            Data.list("notifications").filter { it.getString("user") == me && it.getLong("id") in wanted }.forEach { it.put("read", true) }
            ok()
        },
        Route("GET", "/api/profile") { r -> json(form(self(r, r.q["user_id"]))) },
        Route("GET", "/api/profile/check") { r ->
            val me = r.user
            val value = r.q["value"].orEmpty().trim()
            val free = when (r.q["field"]) {
                "username" -> nameFree(value, me)
                "slug" -> slugFree(value.lowercase(), me)
                else -> fail(400, "field is username or slug")
            }
            json(JSONObject().put("available", free))
        },
        Route("POST", "/api/profile") { r ->
            val me = self(r, r.json.optString("userId"))
            val b = r.json
            val name = b.optString("username").trim()
            val slug = b.optString("slug").trim().lowercase()
            if (!name.matches(NAME)) fail(400, "Usernames are 3-30 letters, digits, dots or underscores")
            if (!nameFree(name, me)) fail(409, "That username is taken")
            if (slug.isNotEmpty() && !slugFree(slug, me)) fail(409, "That profile link is taken or not valid")
            if (b.optString("bio").length > 500) fail(400, "Bios are at most 500 characters")
            val id = me.getString("id")
            // Both images are checked before anything is stored, so a bad one changes nothing.
            val avatar = image(b, "avatar")
            val banner = image(b, "banner")
            me.put("username", name).put("slug", slug).put("bio", b.optString("bio").trim()).put("website", b.optString("website").trim())
                .put("hideWearing", b.optBoolean("hideWearing"))
            val social = JSONObject()
            listOf("facebook", "twitter", "instagram").forEach { k -> b.optString(k).trim().ifEmpty { null }?.let { social.put(k, it) } }
            me.put("social", social)
            avatar?.let { Data.files["/users/${id}_w256.webp"] = "image/jpeg" to it }
            banner?.let { Data.files["/users/banner_${id}_w1080.webp"] = "image/jpeg" to it }
            json(JSONObject().put("ok", true).put("username", name))
        },
    )

    private fun notification(n: JSONObject): JSONObject {
        val actor = Data.user(n.getString("actor"))?.getString("username") ?: "Someone"
        val face = if (n.isNull("item")) null else Data.face(n.getString("item"))
        val title = when (n.getString("type")) {
            "follow" -> "$actor started following you"
            "like" -> "$actor liked ${face?.getString("title") ?: "your face"}"
            "comment" -> "$actor commented on ${face?.getString("title") ?: "your face"}"
            else -> actor
        }
        return JSONObject().put("id", n.getLong("id").toString()).put("type", n.getString("type")).put("title", title)
            .put("read", n.getBoolean("read")).put("createdAt", n.getString("created")).put("actorId", n.getString("actor"))
            .put("actorName", actor).put("itemId", face?.getString("id") ?: "").put("itemName", face?.getString("title") ?: "")
            .put("itemShape", face?.getString("shape") ?: "")
    }

    private fun self(r: Req, id: String?): JSONObject {
        val me = r.me()
        if (id != me.getString("id")) fail(403, "That isn't your account")
        return me
    }

    private fun form(u: JSONObject): JSONObject {
        val social = u.optJSONObject("social") ?: JSONObject()
        return JSONObject().put("username", u.getString("username")).put("slug", u.optString("slug")).put("website", u.optString("website"))
            .put("facebook", social.optString("facebook")).put("twitter", social.optString("twitter"))
            .put("instagram", social.optString("instagram")).put("bio", u.optString("bio")).put("hideWearing", u.optBoolean("hideWearing"))
    }

    private fun nameFree(name: String, me: JSONObject?) =
        name.matches(NAME) && Data.users.none { it !== me && it.getString("username").equals(name, true) }

    private fun slugFree(slug: String, me: JSONObject?) =
        slug.matches(SLUG) && Data.users.none { it !== me && it.optString("slug") == slug }

    private fun image(b: JSONObject, k: String): ByteArray? {
        if (!b.has(k) || b.isNull(k)) return null
        return runCatching { Base64.getDecoder().decode(b.getString(k)) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: fail(400, "The $k image could not be read")
    }
}
