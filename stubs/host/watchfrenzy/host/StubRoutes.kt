// The backend replacement's endpoints for accounts, browsing, search, charts, people, collections,
// comments, drops, battles, devices, notifications, sport and weather (not the app's code). Each works
// over the in-memory state of StubData.kt; paths and fields are the ones the app's callers use.
package watchfrenzy.host

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import watchfrenzy.host.Data.faceArray
import watchfrenzy.host.Data.faceJson
import watchfrenzy.host.Data.filter
import watchfrenzy.host.Data.shown

internal object Routes {
    private fun get(p: String, fn: (Req) -> Resp) = Route("GET", p, fn)
    private fun post(p: String, fn: (Req) -> Resp) = Route("POST", p, fn)

    val all = listOf(
        // ── auth and account ──
        post("/api/auth/signin") { r ->
            val u = Data.byEmail(r.json.optString("email"))
            if (u == null || u.getString("password") != r.json.optString("password")) fail(401, "Wrong email or password")
            signedIn(u)
        },
        post("/api/auth/signup") { r -> signUp(r.json) },
        post("/api/auth/native-token") { r -> json(Data.authJson(r.me(), r.token!!)) },
        get("/api/user/check-email") { r ->
            val e = r.q["email"].orEmpty().trim().lowercase()
            val removed = e in Data.removedEmails
            json(JSONObject().put("available", !removed && Data.byEmail(e) == null).put("adminDeleted", removed))
        },
        get("/api/account") { r ->
            val u = self(r, r.q["user_id"])
            val premium = u.optString("premium_until").ifEmpty { null }
            json(JSONObject().put("userId", u.getString("id")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("createdAt", u.getString("created"))
                .put("subscriptions", JSONObject().apply { if (premium != null) put("premium", JSONObject().put("currentPeriodEnd", premium)) }))
        },
        post("/api/account/change-password") { r ->
            val u = self(r, r.json.optString("userId"))
            if (u.getString("password") != r.json.optString("currentPassword")) fail(403, "Current password is incorrect")
            val pw = r.json.optString("newPassword")
            if (pw.length < 6) fail(400, "The new password needs at least 6 characters")
            u.put("password", pw)
            ok()
        },
        post("/api/account/delete") { r ->
            dropUser(self(r, r.json.optString("userId")))
            ok()
        },
        post("/api/admin/remove-user") { r ->
            if (r.me().getString("role") != "admin") fail(403, "Only admins can remove users")
            val u = Data.user(r.json.optString("userId")) ?: fail(404, "No such user")
            dropUser(u)
            Data.removedEmails += u.getString("email").lowercase()
            ok()
        },
        get("/api/user/purchases") { r ->
            json(JSONObject().put("purchases", self(r, r.q["user_id"]).strs("purchases").joinToString(",")))
        },

        // ── home and browse ──
        get("/api/home") { r -> home(r) },
        get("/api/featured-banners") { _ ->
            json(JSONObject().put("packIds", JSONArray(Data.collections.filter { it.optBoolean("banner") }.map { it.getString("id") })))
        },
        get("/api/designers/top") { _ -> designers() },
        get("/api/top-designers") { _ -> designers() },
        get("/api/collections/home") { r ->
            val all = Data.collections.filter { it.optBoolean("home") }
            val off = r.int("offset", 0)
            val page = all.drop(off).take(r.int("collectionLimit", 10))
            json(JSONObject().put("collections", JSONArray(page.map { collectionRow(it, r.int("watchLimit", 10)) }))
                .put("pagination", JSONObject().put("offset", off).put("total", all.size).put("hasMore", off + page.size < all.size)))
        },
        get("/api/category/{slug}") { r ->
            val all = Data.collections.filter { it.optString("category") == r.param(0) }
            val off = r.int("offset", 0)
            val page = all.drop(off).take(r.int("limit", 10))
            json(JSONObject().put("collections", JSONArray(page.map { collectionRow(it, 20) })).put("hasMore", off + page.size < all.size))
        },
        get("/api/collection/{slug}") { r ->
            val c = Data.collection(r.param(0)) ?: fail(404, "No such collection")
            json(JSONObject().put("collection", JSONObject().put("id", c.getString("id")).put("slug", c.getString("slug"))
                .put("name", c.getString("name")).put("description", c.optString("description"))
                .put("author", c.getString("author")))
                .put("watches", faceArray(items(c))))
        },
        get("/api/watches/new") { r -> json(faceArray(filter(r, sort = "new"))) },
        get("/api/watches") { r -> json(faceArray(filter(r, sort = "trending"))) },
        get("/api/watch/{id}") { r ->
            val f = Data.face(r.param(0)) ?: fail(404, "No such face")
            f.put("views", f.getInt("views") + 1)
            json(faceJson(f))
        },
        get("/api/similar/{id}") { r ->
            val f = Data.face(r.param(0)) ?: fail(404, "No such face")
            fun words(x: JSONObject) = (x.optString("tags").split(',') + x.optString("features").split(',') + Data.bucket(x.getString("color")))
                .filter { it.isNotBlank() }.toSet()
            val mine = words(f)
            val others = filter(r, shown(Data.faces - f), limit = Int.MAX_VALUE)
            val alike = others.map { it to (words(it) intersect mine).size + (if (it.getString("shape") == f.getString("shape")) 1 else 0) }
                .filter { it.second > 1 }.sortedByDescending { it.second }.map { it.first }
            val (list, source) = if (alike.isNotEmpty()) alike to "similar"
                else others.filter { it.getString("author") == f.getString("author") } to "author"
            json(JSONObject().put("results", faceArray(list.take(r.int("limit", 20)))).put("source", source))
        },

        // ── search ──
        get("/api/search/suggest") { r -> search(r) },
        get("/api/search/popular") { r ->
            val q = r.q["q"].orEmpty().trim().lowercase()
            val rows = Data.db.getJSONArray("searches").let { a -> List(a.length()) { a.getJSONArray(it) } }
                .filter { it.getString(0).contains(q) }.sortedByDescending { it.getInt(1) }.take(r.int("limit", 6))
            json(JSONObject().put("queries", JSONArray(rows.map { JSONObject().put("query", it.getString(0)).put("count", it.getInt(1)) })))
        },

        // ── charts and leaderboards ──
        get("/api/chart") { r ->
            val tier = r.q["tier"]
            val pool = shown().filter { tier == null || tier == "" || (tier == "free") == it.getBoolean("free") }
            val before = pool.sortedByDescending { it.getInt("prev") }.map { it.getString("id") }
            val now = pool.sortedByDescending { it.getInt("week") }.take(r.int("limit", 100))
            json(JSONObject().put("tier", tier ?: "").put("chart", JSONArray(now.mapIndexed { i, f ->
                JSONObject().put("position", i + 1).put("movement", before.indexOf(f.getString("id")) - i).put("watch", faceJson(f))
            })))
        },
        get("/api/leaderboard") { r ->
            val board = board(r.q["category"].orEmpty())
            json(JSONObject().put("category", r.q["category"]).put("updatedAt", Data.now()).put("viewerUserId", nul(r.user?.getString("id")))
                .put("entries", JSONArray(board.mapIndexed { i, (u, score) ->
                    JSONObject().put("rank", i + 1).put("previousRank", JSONObject.NULL).put("userId", u.getString("id"))
                        .put("username", u.getString("username")).put("score", score)
                })))
        },
        get("/api/leaderboard/me") { r ->
            val board = board(r.q["category"].orEmpty())
            val u = r.user
            val at = board.indexOfFirst { it.first === u }
            json(JSONObject().put("signedIn", u != null).put("rank", if (at < 0) JSONObject.NULL else at + 1)
                .put("score", if (at < 0) 0 else board[at].second).put("total", board.size))
        },

        // ── people ──
        get("/api/user/collections") { r ->
            val me = r.me().getString("id")
            json(JSONObject().put("collections", JSONArray(Data.collections.filter { it.getString("author") == me }.map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("slug", it.getString("slug"))
                    .put("itemCount", it.strs("items").size).put("items", JSONArray(it.strs("items")))
            })))
        },
        get("/api/user/{id}") { r -> profile(r) },
        post("/api/follow") { r ->
            val me = r.me()
            if (r.json.optString("followerId") != me.getString("id")) fail(403, "You can only follow as yourself")
            val target = Data.user(r.json.optString("followingId")) ?: fail(404, "No such user")
            if (target === me) fail(400, "You can't follow yourself")
            me.mark("following", target.getString("id"), r.json.optString("action") != "unfollow")
            json(JSONObject().put("ok", true).put("isFollowing", target.getString("id") in me.strs("following"))
                .put("followersCount", Data.followers(target.getString("id")).size))
        },
        get("/api/recents") { r ->
            json(JSONArray(Data.installsOf(r.me()).reversed().take(r.int("limit", 50)).mapNotNull { (id, day) ->
                Data.face(id)?.let { JSONObject().put("item_id", id).put("title", it.getString("title")).put("shape", it.getString("shape")).put("installed_at", day) }
            }))
        },

        // ── likes and comments ──
        get("/api/like") { r ->
            val id = r.q["item_id"].orEmpty()
            json(JSONObject().put("liked", id in r.me().strs("likes")).put("like_count", Data.likeCount(id)))
        },
        get("/api/comments") { r ->
            json(JSONArray(Data.list("comments").filter { it.getString("item") == r.q["item_id"] }.map { c ->
                JSONObject().put("content", nul(c.opt("content").takeIf { it is String })).put("user_id", c.getString("user"))
                    .put("author_name", Data.user(c.getString("user"))?.getString("username") ?: JSONObject.NULL)
                    .put("image_id", nul(c.opt("image").takeIf { it is String })).put("created_at", c.getString("created"))
            }))
        },
        post("/api/upload/comment-image") { r ->
            r.me()
            val id = r.q["imageId"]?.takeIf { it.matches(Regex("[A-Za-z0-9]{4,40}")) } ?: fail(400, "Bad image id")
            Data.files["/comments_images/$id.jpg"] = r.json.optString("contentType", "image/jpeg") to decode(r)
            json(JSONObject().put("ok", true).put("url", "${Data.base}/comments_images/$id.jpg"))
        },
        post("/api/comments") { r ->
            val me = r.me()
            val item = r.json.optString("item_id")
            if (Data.face(item) == null && Data.list("drops").none { it.getString("id") == item }) fail(404, "No such item")
            val content = r.json.opt("content").takeIf { it is String && it.isNotBlank() }
            val image = r.json.opt("image_id").takeIf { it is String && it.isNotBlank() }
            if (content == null && image == null) fail(400, "Write something or add a photo")
            if (image != null && "/comments_images/$image.jpg" !in Data.files) fail(400, "Upload the photo first")
            Data.add("comments", JSONObject().put("item", item).put("user", me.getString("id")).put("content", nul(content))
                .put("image", nul(image)).put("created", Data.now()))
            ok()
        },

        // ── collections (packs) ──
        post("/api/collection/{id}/toggle-watch") { r ->
            val c = own(r, r.param(0))
            val w = r.json.optString("watchId")
            if (Data.face(w) == null) fail(404, "No such face")
            val added = w !in c.strs("items")
            c.mark("items", w, added)
            json(JSONObject().put("added", added).put("itemCount", c.strs("items").size))
        },
        get("/api/packs/check-slug") { r -> json(JSONObject().put("available", slugFree(r.q["slug"].orEmpty(), null))) },
        get("/api/packs/{id}") { r -> json(JSONObject().put("pack", packJson(own(r, r.param(0))))) },
        post("/api/packs") { r ->
            val me = r.me()
            if (r.json.optString("author") != me.getString("id")) fail(403, "You can only create collections as yourself")
            val c = JSONObject().put("id", "p" + (1001 + Data.collections.size)).put("author", me.getString("id"))
                .put("category", "").put("home", false).put("banner", false).put("items", JSONArray())
            savePack(c, r.json, true)
            Data.add("collections", c)
            json(JSONObject().put("pack", packJson(c)))
        },
        Route("PATCH", "/api/packs/{id}") { r ->
            val c = own(r, r.param(0))
            savePack(c, r.json, false)
            json(JSONObject().put("pack", packJson(c)))
        },
        Route("DELETE", "/api/packs/{id}") { r ->
            val c = own(r, r.param(0))
            if (r.q["author"] != c.getString("author")) fail(403, "Not your collection")
            Data.remove("collections", c)
            ok()
        },
        post("/api/upload/collection-cover") { r ->
            val c = own(r, r.q["packId"].orEmpty())
            Data.files["/packs/${c.getString("id")}_w1080.webp"] = r.json.optString("contentType", "image/jpeg") to decode(r)
            c.put("cover", true)
            ok()
        },

        // ── drops ──
        get("/api/drops") { r ->
            val all = Data.list("drops").filter { Data.face(it.getString("item")) != null }
            val l = when (r.q["filter"]) {
                "trending" -> all.sortedByDescending { it.strs("likes").size * 3 + it.getInt("syncs") }
                "mine" -> r.me().getString("id").let { me -> all.filter { it.getString("user") == me } }.sortedByDescending { it.getString("created") }
                else -> all.sortedByDescending { it.getString("created") }
            }
            json(JSONArray(l.drop(r.int("offset", 0)).take(r.int("limit", 60)).map { dropJson(it, r.user) }))
        },
        post("/api/drops/{id}/like") { r ->
            val me = r.me().getString("id")
            val d = Data.list("drops").firstOrNull { it.getString("id") == r.param(0) } ?: fail(404, "No such drop")
            d.mark("likes", me, me !in d.strs("likes"))
            json(JSONObject().put("liked", me in d.strs("likes")).put("like_count", d.strs("likes").size))
        },

        // ── battles ──
        get("/api/battles/current") { r -> json(Battle.current(r.user)) },
        post("/api/battles/vote") { r -> Battle.vote(r.me(), r.json.optInt("matchId"), r.json.optString("side")); ok() },
        post("/api/battles/predict") { r -> Battle.predict(r.me(), r.json.optString("round"), r.json.optString("side")); ok() },

        // ── devices and notifications ──
        get("/api/devices") { _ ->
            json(JSONObject().put("devices", JSONArray(Data.list("devices").map {
                JSONObject().put("sht", it.getString("sht")).put("lng", it.getString("lng")).put("orderPopular", it.opt("orderPopular"))
            })))
        },
        post("/api/devices/detect") { r ->
            val words = r.json.optString("deviceName").lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 1 }.toSet()
            val best = Data.list("devices").map { d -> d to d.getString("lng").lowercase().split(' ').count { it in words } }
                .filter { it.second > 0 }.maxByOrNull { it.second }?.first
            json(JSONObject().put("device_id", nul(best?.getString("sht"))))
        },
        post("/api/devices/select") { r ->
            val id = r.json.optString("device_id")
            if (Data.list("devices").none { it.getString("sht") == id }) fail(404, "No such device")
            r.user?.put("device", id)
            json(JSONObject().put("ok", true).put("device_id", id))
        },
        post("/api/register-device") { r ->
            val token = r.json.optString("fcmToken").ifBlank { fail(400, "fcmToken is required") }
            val userId = r.json.optString("userId").ifBlank { null }
            val reg = Data.fcm.getOrPut(token) { JSONObject().put("prefs", JSONObject()) }
            reg.put("platform", r.json.optString("platform")).put("userId", nul(userId))
            json(JSONObject().put("ok", true).put("anonFallback", userId == null))
        },
        get("/api/notification-prefs") { r -> json(registration(r.q["fcm_token"]).getJSONObject("prefs")) },
        Route("PUT", "/api/notification-prefs") { r ->
            val cat = r.json.optString("category").ifBlank { fail(400, "category is required") }
            registration(r.json.optString("fcm_token")).getJSONObject("prefs").put(cat, r.json.optBoolean("push_enabled"))
            ok()
        },
        post("/api/conversion") { r ->
            val f = Data.face(r.json.optString("itemId")) ?: fail(404, "No such face")
            f.put("installs", f.getInt("installs") + 1).put("week", f.getInt("week") + 1)
            Data.user(r.json.optString("userId"))?.getJSONArray("installs")?.put(JSONArray(listOf(f.getString("id"), Data.today())))
            ok()
        },

        // ── sport, weather, wallpapers ──
        get("/api/sport/fixtures/today") { _ ->
            val all = Data.list("fixtures")
            json(JSONObject().put("fixtures", JSONArray(all.filter { !it.optBoolean("test") }.map { fixtureJson(it) }))
                .put("tests", JSONArray(all.filter { it.optBoolean("test") }.map { fixtureJson(it) })))
        },
        post("/api/sport/subscribe") { r ->
            val fx = fixture(r.json.optLong("fixtureId")) ?: fail(404, "No such fixture")
            val fav = r.json.optLong("favId")
            if (fav != 0L && fav != fx.getJSONArray("home").getLong(0) && fav != fx.getJSONArray("away").getLong(0)) fail(400, "That team isn't playing")
            Data.sportPicks[r.user?.getString("id") ?: "anonymous"] = JSONObject().put("fixtureId", fx.getLong("id")).put("favId", fav)
            ok()
        },
        Route("DELETE", "/api/sport/subscribe") { r -> Data.sportPicks.remove(r.user?.getString("id") ?: "anonymous"); ok() },
        get("/api/sport/current") { r -> sportNow(r) },
        get("/api/weather") { r -> weather(r) },
        get("/api/wallpapers") { r ->
            val l = Data.list("wallpapers").filter { r.q["user"] == null || it.getString("user") == r.q["user"] }.take(r.int("limit", 60))
            json(JSONObject().put("wallpapers", JSONArray(l.map {
                val id = it.getString("id")
                JSONObject().put("id", id).put("thumb_url", "${Data.base}/wallpapers/${id}_thumb.png").put("url", "${Data.base}/wallpapers/$id.png")
            })))
        },
    )

    // ── auth helpers ──
    internal fun signedIn(u: JSONObject): Resp {
        val token = Data.newId(32)
        Data.sessions[token] = u.getString("id")
        return json(Data.authJson(u, token), headers = listOf("Set-Cookie" to "session=$token; Path=/", "Set-Cookie" to "user_id=${u.getString("id")}; Path=/"))
    }

    internal fun signUp(b: JSONObject): Resp {
        val name = b.optString("username").trim()
        val email = b.optString("email").trim()
        val pw = b.optString("password")
        if (!name.matches(Regex("[A-Za-z0-9._]{3,30}"))) fail(400, "Usernames are 3-30 letters, digits, dots or underscores")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "That email doesn't look right")
        if (pw.length < 6) fail(400, "Passwords need at least 6 characters")
        if (email.lowercase() in Data.removedEmails) fail(403, "This email can't be used")
        if (Data.byEmail(email) != null) fail(409, "That email is already registered")
        if (Data.byName(name) != null) fail(409, "That username is taken")
        val u = JSONObject().put("id", Data.newId()).put("username", name).put("email", email).put("password", pw)
            .put("role", "user").put("partner", false).put("bio", "").put("website", "").put("social", JSONObject())
            .put("created", Data.now()).put("color", "64748B").put("following", JSONArray()).put("likes", JSONArray())
            .put("purchases", JSONArray()).put("installs", JSONArray()).put("shares", 0).put("battles", JSONArray())
        Data.add("users", u)
        return signedIn(u)
    }

    /** The signed-in user, who must be the one named. */
    private fun self(r: Req, id: String?): JSONObject {
        val me = r.me()
        if (id != me.getString("id")) fail(403, "That isn't your account")
        return me
    }

    private fun dropUser(u: JSONObject) {
        Data.remove("users", u)
        Data.sessions.values.removeAll { it == u.getString("id") }
    }

    private fun decode(r: Req): ByteArray =
        runCatching { java.util.Base64.getDecoder().decode(r.json.getString("data")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: fail(400, "No image data")

    // ── browse helpers ──
    private fun items(c: JSONObject) = shown(c.strs("items").mapNotNull { Data.face(it) })

    private fun collectionRow(c: JSONObject, limit: Int) = JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
        .put("slug", c.getString("slug")).put("watches", faceArray(items(c).take(limit)))

    private fun home(r: Req): Resp {
        val faces = shown()
        val sections = JSONArray()
        fun section(id: String, title: String, href: String?, l: List<JSONObject>) =
            JSONObject().put("id", id).put("title", title).put("seeAllHref", nul(href)).put("watches", faceArray(l.take(12)))
                .also { sections.put(it) }
        val today = LocalDate.now()
        faces.filter { it.optString("wfotw").isNotEmpty() }.maxByOrNull { it.getString("wfotw") }?.let { f ->
            val left = 7 - ChronoUnit.DAYS.between(LocalDate.parse(f.getString("wfotw")), today).toInt()
            if (left > 0) section("wfotw", "Watch face of the week", null, listOf(f))
                .put("wfotwMeta", JSONObject().put("daysLeft", left).put("installs", f.getInt("installs")))
        }
        section("trending", "Trending this week", "/feed/trending", faces.sortedByDescending { it.getInt("week") })
        section("new", "New faces", "/feed/new", faces.sortedByDescending { it.getString("created") })
        r.user?.strs("following")?.takeIf { it.isNotEmpty() }?.let { f ->
            section("following", "From designers you follow", "/feed/following", faces.filter { it.getString("author") in f }.sortedByDescending { it.getString("created") })
        }
        section("free", "Free faces", "/feed/free", faces.filter { it.getBoolean("free") }.sortedByDescending { it.getInt("installs") })
        Data.collections.filter { it.optBoolean("home") }.forEach { section(it.getString("slug"), it.getString("name"), "/collection/${it.getString("slug")}", items(it)) }
        return json(JSONObject().put("sections", sections))
    }

    private fun designers(): Resp {
        val makers = Data.users.map { u -> u to shown().filter { it.getString("author") == u.getString("id") } }.filter { it.second.isNotEmpty() }
        fun row(u: JSONObject, l: List<JSONObject>) = JSONObject().put("userId", u.getString("id")).put("username", u.getString("username"))
            .put("watchCount", l.size).put("topWatchIds", JSONArray(l.sortedByDescending { it.getInt("installs") }.take(3).map { it.getString("id") }))
        val popular = makers.sortedByDescending { (_, l) -> l.sumOf { it.getInt("installs") } }.take(10)
        val rising = makers.map { it to it.second.sumOf { f -> f.getInt("week") - f.getInt("prev") } }.filter { it.second > 0 }
            .sortedByDescending { it.second }.map { it.first }.take(10)
        return json(JSONObject().put("popular", JSONArray(popular.map { row(it.first, it.second) }))
            .put("rising", JSONArray(rising.map { row(it.first, it.second) })))
    }

    /** Every word of q in the face's title or tags (strict=1), or also its features, description or author. */
    private fun search(r: Req): Resp {
        val q = r.q["q"].orEmpty().trim().lowercase()
        val words = q.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        val hits = Data.faces.filter { f ->
            val hay = listOf(f.getString("title"), f.optString("tags")) + if (r.q["strict"] == "1") emptyList() else
                listOf(f.optString("features"), f.optString("description"), Data.user(f.getString("author"))?.getString("username").orEmpty())
            words.all { w -> hay.any { it.lowercase().contains(w) } }
        }.sortedByDescending { (if (it.getString("title").lowercase().contains(q)) 1_000_000 else 0) + it.getInt("installs") }
        if (q.isNotEmpty()) {
            val rows = Data.db.getJSONArray("searches")
            val at = (0 until rows.length()).firstOrNull { rows.getJSONArray(it).getString(0) == q }
            if (at != null) rows.getJSONArray(at).put(1, rows.getJSONArray(at).getInt(1) + 1) else rows.put(JSONArray(listOf(q, 1)))
        }
        return json(JSONObject().put("previews", faceArray(filter(r, hits))))
    }

    // ── leaderboards: (user, score) with score > 0, best first ──
    private fun board(category: String): List<Pair<JSONObject, Long>> {
        val users = Data.users
        val faces = Data.faces
        fun longestRun(days: List<LocalDate>): Int {
            var best = 0; var n = 0; var last: LocalDate? = null
            for (d in days.distinct().sorted()) { n = if (last?.plusDays(1) == d) n + 1 else 1; best = maxOf(best, n); last = d }
            return best
        }
        fun bools(u: JSONObject) = u.optJSONArray("battles")?.let { a -> List(a.length()) { a.getBoolean(it) } } ?: emptyList()
        fun authored(u: JSONObject) = faces.filter { it.getString("author") == u.getString("id") }
        val score: (JSONObject) -> Long = when (category) {
            "most_collected" -> { u -> authored(u).map { it.getString("id") }.toSet().let { ids -> users.count { o -> Data.installsOf(o).any { it.first in ids } } }.toLong() }
            "most_faces" -> { u -> authored(u).size.toLong() }
            "most_shared" -> { u -> authored(u).sumOf { it.optInt("shares") }.toLong() }
            "collectors" -> { u -> Data.installsOf(u).map { it.first }.toSet().size.toLong() }
            "streak" -> { u -> longestRun(Data.installsOf(u).map { LocalDate.parse(it.second) }).toLong() }
            "shares" -> { u -> u.optLong("shares") }
            "battles" -> { u -> bools(u).count { it }.toLong() }
            "battles_streak" -> { u -> bools(u).fold(0 to 0) { (n, best), p -> if (p) (n + 1) to maxOf(best, n + 1) else 0 to best }.second.toLong() }
            else -> fail(404, "No such leaderboard")
        }
        return users.map { it to score(it) }.filter { it.second > 0 }.sortedByDescending { it.second }
    }

    private fun profile(r: Req): Resp {
        val u = Data.user(r.param(0)) ?: Data.byName(r.param(0)) ?: fail(404, "No such user")
        val id = u.getString("id")
        val viewer = r.q["currentUserId"]
        val wearing = if (u.optBoolean("hideWearing")) null else Data.installsOf(u).lastOrNull()?.let { Data.face(it.first) }
        val social = JSONObject()
        u.optJSONObject("social")?.let { s -> s.keys().forEach { social.put(it, s.getString(it)) } }
        val user = JSONObject().put("id", id).put("name", u.getString("username")).put("bio", u.optString("bio"))
            .put("website", u.optString("website")).put("socialLinks", social).put("avatar", "${Data.base}/users/${id}_w256.webp")
            .put("isPartner", u.optBoolean("partner")).put("followersCount", Data.followers(id).size)
            .put("followingCount", u.strs("following").size).put("isFollowing", Data.user(viewer)?.strs("following")?.contains(id) == true)
            .put("canFollow", viewer != id).put("currentlyWearing", nul(wearing?.let { faceJson(it) }))
        val cols = Data.collections.filter { it.getString("author") == id && it.strs("items").isNotEmpty() }.map {
            JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("slug", it.getString("slug"))
                .put("itemCount", it.strs("items").size).put("banner", "${Data.base}/packs/${it.getString("id")}_w1080.webp")
        }
        val watches = filter(r, Data.faces.filter { it.getString("author") == id }, sort = "new", limit = Int.MAX_VALUE)
        return json(JSONObject().put("user", user).put("collections", JSONArray(cols)).put("watches", faceArray(watches)))
    }

    // ── packs ──
    private fun own(r: Req, id: String): JSONObject {
        val me = r.me()
        val c = Data.collection(id) ?: fail(404, "No such collection")
        if (c.getString("author") != me.getString("id")) fail(403, "Not your collection")
        return c
    }

    private fun slugFree(slug: String, except: JSONObject?) =
        slug.matches(Regex("[a-z0-9][a-z0-9-]{2,60}")) && Data.collections.none { it !== except && it.getString("slug") == slug }

    private fun savePack(c: JSONObject, b: JSONObject, create: Boolean) {
        if (create || b.has("pack_name")) c.put("name", b.optString("pack_name").trim().ifEmpty { fail(400, "Give the collection a name") })
        if (b.has("description")) c.put("description", if (b.isNull("description")) "" else b.getString("description"))
        if (b.has("items")) c.setStrs("items", b.getJSONArray("items").let { a -> List(a.length()) { a.getString(it) } }.filter { Data.face(it) != null }.distinct())
        val wanted = if (b.has("slug") && !b.isNull("slug")) b.getString("slug").trim().lowercase() else null
        when {
            wanted != null -> if (slugFree(wanted, c)) c.put("slug", wanted) else fail(409, "That link is taken or not valid")
            !c.has("slug") -> {
                val root = Data.slug(c.getString("name")).take(50).trim('-').ifEmpty { "collection" }
                c.put("slug", generateSequence(1) { it + 1 }.map { if (it == 1) root else "$root-$it" }.first { slugFree(it, c) })
            }
        }
    }

    private fun packJson(c: JSONObject) = JSONObject().put("pack_id", c.getString("id")).put("pack_name", c.getString("name"))
        .put("description", nul(c.optString("description").ifEmpty { null })).put("slug", c.getString("slug"))
        .put("items", JSONArray(c.strs("items"))).put("author", c.getString("author")).put("shape", "R")

    private fun dropJson(d: JSONObject, viewer: JSONObject?): JSONObject {
        val f = Data.face(d.getString("item"))!!
        val id = d.getString("id")
        val by = Data.user(d.getString("user"))
        val ext = if (d.getString("type") == "video") "mp4" else "jpg"
        return JSONObject().put("drop_id", id).put("media_type", d.getString("type")).put("media_url", "${Data.base}/drops/$id.$ext")
            .put("thumbnail_url", "${Data.base}/drops/${id}_thumb.jpg").put("caption", nul(d.optString("caption").ifEmpty { null }))
            .put("username", by?.getString("username") ?: "").put("user_id", d.getString("user"))
            .put("like_count", d.strs("likes").size).put("viewer_liked", viewer != null && viewer.getString("id") in d.strs("likes"))
            .put("comment_count", Data.list("comments").count { it.getString("item") == id }).put("watch_sync_count", d.getInt("syncs"))
            .put("item_id", f.getString("id")).put("watch_name", f.getString("title")).put("watch_shape", f.getString("shape"))
            .put("watch_is_free", f.getBoolean("free")).put("watch_wff_token", faceJson(f).get("wff_token"))
            .put("created_at", d.getString("created")).put("watch_author_id", f.getString("author"))
            .put("watch_author_username", Data.user(f.getString("author"))?.getString("username") ?: "").put("watch_device", f.getString("device"))
    }

    private fun registration(token: String?): JSONObject {
        if (token.isNullOrBlank()) fail(400, "fcm_token is required")
        return Data.fcm[token] ?: fail(404, "This device is not registered")
    }

    // ── sport ──
    private fun fixture(id: Long) = Data.list("fixtures").firstOrNull { it.getLong("id") == id }
    private fun kickoff(fx: JSONObject) = Data.loadedAt.plus(Duration.ofHours(fx.getLong("kickoff"))).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun team(a: JSONArray) = JSONObject().put("id", a.getLong(0)).put("name", a.getString(1)).put("logo", "${Data.base}/sport/teams/${a.getLong(0)}.png")

    private fun fixtureJson(fx: JSONObject) = JSONObject().put("id", fx.getLong("id")).put("league", fx.getString("league"))
        .put("home", team(fx.getJSONArray("home"))).put("away", team(fx.getJSONArray("away"))).put("kickoff", kickoff(fx))
        .put("status", fx.getString("status")).put("homeScore", fx.getJSONArray("score").getInt(0)).put("awayScore", fx.getJSONArray("score").getInt(1))
        .put("clock", fx.getString("clock")).put("period", fx.getString("period"))

    /** The fixture asked for, else the team's fixture (live first), else this caller's pick; seen from the favourite's side. */
    private fun sportNow(r: Req): Resp {
        val pick = Data.sportPicks[r.user?.getString("id") ?: "anonymous"]
        val asked = r.q["team"]?.toLongOrNull()
        val team = asked ?: pick?.optLong("favId")?.takeIf { it != 0L }
        fun plays(fx: JSONObject, t: Long?) = t != null && (fx.getJSONArray("home").getLong(0) == t || fx.getJSONArray("away").getLong(0) == t)
        val fx = r.q["fixture"]?.let { fixture(it.toLongOrNull() ?: -1) ?: fail(404, "No such fixture") }
            ?: asked?.let { t -> Data.list("fixtures").filter { !it.optBoolean("test") && plays(it, t) }.minByOrNull { if (it.getString("status") == "live") 0 else 1 } }
            ?: pick?.let { fixture(it.getLong("fixtureId")) }
            ?: fail(404, "No fixture for that pick")
        val awayFav = plays(fx, team) && fx.getJSONArray("away").getLong(0) == team
        val (fav, opp) = if (awayFav) fx.getJSONArray("away") to fx.getJSONArray("home") else fx.getJSONArray("home") to fx.getJSONArray("away")
        val score = fx.getJSONArray("score")
        return json(JSONObject().put("fixture_id", fx.getLong("id")).put("sport_league", fx.getString("league"))
            .put("sport_status", fx.getString("status")).put("sport_state", listOf("pre", "live", "final").indexOf(fx.getString("status")))
            .put("sport_fav", fav.getString(1)).put("sport_opp", opp.getString(1))
            .put("sport_fav_score", score.getInt(if (awayFav) 1 else 0)).put("sport_opp_score", score.getInt(if (awayFav) 0 else 1))
            .put("sport_clock", fx.getString("clock")).put("sport_period", fx.getString("period")).put("sport_headlines", fx.getString("headlines"))
            .put("sport_kickoff", kickoff(fx)).put("sport_fav_image", "${Data.base}/sport/teams/${fav.getLong(0)}.png")
            .put("sport_opp_image", "${Data.base}/sport/teams/${opp.getLong(0)}.png"))
    }

    /** The seed's nearest place to lat/lon, dated today in that place's zone. */
    private fun weather(r: Req): Resp {
        val lat = r.q["lat"]?.toDoubleOrNull() ?: fail(400, "lat and lon are required")
        val lon = r.q["lon"]?.toDoubleOrNull() ?: fail(400, "lat and lon are required")
        val p = Data.list("places").minBy { Math.pow(it.getDouble("lat") - lat, 2.0) + Math.pow((it.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat)), 2.0) }
        val zone = p.getString("zone")
        val day = Instant.now().atOffset(java.time.ZoneOffset.of(zone)).toLocalDate().toString()
        fun at(hm: String) = "${day}T$hm:00$zone"
        val hour = JSONObject().put("ts", Instant.now().truncatedTo(ChronoUnit.HOURS).toString())
        for (k in listOf("temp", "symbol", "wind", "windDir", "humidity", "pressure", "cloud")) hour.put(k, p.get(k))
        return json(JSONObject().put("place", p.getString("name"))
            .put("current", JSONObject().put("temp", p.get("temp")).put("symbol", p.get("symbol")).put("wind", p.get("wind")).put("humidity", p.get("humidity")))
            .put("hourly", JSONArray().put(hour))
            .put("daily", JSONArray().put(JSONObject().put("date", day).put("tempMax", p.get("tempMax")).put("tempMin", p.get("tempMin"))
                .put("precip", p.get("precip")).put("symbol", p.get("symbol")).put("sunrise", at(p.getString("sunrise"))).put("sunset", at(p.getString("sunset"))))))
    }
}
