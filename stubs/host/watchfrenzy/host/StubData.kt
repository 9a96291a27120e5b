// The backend replacement's state (not the app's code): the seed stubs/data/seed.json parsed into
// memory (users with passwords, follows, likes and installs; faces; collections; drops; comments; the
// weekly battle; devices; fixtures; weather places; wallpapers; share templates; studio components,
// expressions, hands and fonts), the sessions, device registrations and uploaded files, and the JSON
// views the endpoints build from them. "WEEK" in the seed stands for this week's Monday; fixture
// kick-offs and battle closing times count from when the seed is loaded.
package watchfrenzy.host

import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal object Data {
    var base = ""
    lateinit var db: JSONObject
    var loadedAt: Instant = Instant.now()
    val sessions = HashMap<String, String>()                  // token → user id
    val files = HashMap<String, Pair<String, ByteArray>>()    // path → content type, bytes
    val removedEmails = HashSet<String>()                     // emails an admin removed
    val fcm = HashMap<String, JSONObject>()                   // fcm token → {userId, platform, prefs}
    val sportPicks = HashMap<String, JSONObject>()            // user id or "anonymous" → {fixtureId, favId}
    val adGate = ArrayList<JSONObject>()                      // ad-gate funnel stages logged

    fun load() {
        db = JSONObject(Data::class.java.getResource("/seed.json")!!.readText())
        listOf(sessions, files, fcm, sportPicks).forEach { it.clear() }
        removedEmails.clear()
        adGate.clear()
        loadedAt = Instant.now()
        val week = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        faces.filter { it.optString("wfotw") == "WEEK" }.forEach { it.put("wfotw", week) }
        db.getJSONObject("battle").put("weekDate", week).put("votes", JSONObject()).put("predictions", JSONObject())
        list("components").forEach { files["/components/${it.getString("id")}.wcomponent"] = "application/zip" to bundle(it) }
    }

    fun list(k: String): List<JSONObject> = db.getJSONArray(k).let { a -> List(a.length()) { a.getJSONObject(it) } }
    fun add(k: String, o: JSONObject) { db.getJSONArray(k).put(o) }
    fun remove(k: String, o: JSONObject) { db.put(k, JSONArray(list(k).filter { it !== o })) }

    val faces get() = list("faces")
    val users get() = list("users")
    val collections get() = list("collections")
    fun user(id: String?) = users.firstOrNull { it.getString("id") == id }
    fun face(id: String?) = faces.firstOrNull { it.getString("id") == id || slug(it.getString("title")) == id }
    fun collection(id: String) = collections.firstOrNull { it.getString("id") == id || it.getString("slug") == id }
    fun byName(name: String) = users.firstOrNull { it.getString("username").equals(name, true) }
    fun byEmail(email: String) = users.firstOrNull { it.getString("email").equals(email.trim(), true) }

    fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()
    // java.util's random, not Kotlin's: Kotlin's default Random probes android.os.Build, which must not be
    // initialised from a server thread under Robolectric.
    private val random = java.security.SecureRandom()
    fun newId(n: Int = 9) = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".let { c -> (1..n).map { c[random.nextInt(c.length)] }.joinToString("") }

    // ── faces ──
    fun likeCount(id: String) = users.count { id in it.strs("likes") }
    fun installsOf(u: JSONObject): List<Pair<String, String>> =
        u.optJSONArray("installs")?.let { a -> List(a.length()) { a.getJSONArray(it).let { p -> p.getString(0) to p.getString(1) } } } ?: emptyList()

    /** The colour bucket nearest (RGB distance) to a hex colour. */
    fun bucket(hex: String): String {
        fun rgb(h: String) = h.toInt(16).let { listOf(it shr 16, (it shr 8) and 255, it and 255) }
        val c = rgb(hex)
        val b = db.getJSONObject("colorBuckets")
        return b.keys().asSequence().minBy { k -> rgb(b.getString(k)).zip(c).sumOf { (x, y) -> (x - y) * (x - y) } }
    }

    /** A face published for the watch carries a Watch Face Format document, base64. */
    private fun wffToken(f: JSONObject): Any = if (!f.optBoolean("wff")) JSONObject.NULL else Base64.getEncoder().encodeToString(
        ("<WatchFace width=\"450\" height=\"450\"><Scene backgroundColor=\"#FF${f.getString("color")}\">" +
            "<PartText x=\"0\" y=\"175\" width=\"450\" height=\"100\"><Text><Font family=\"SYNC_TO_DEVICE\" size=\"48\" " +
            "color=\"#FFFFFFFF\"><Template>${f.getString("title")}</Template></Font></Text></PartText></Scene></WatchFace>").toByteArray())

    fun faceJson(f: JSONObject): JSONObject {
        val id = f.getString("id")
        val a = user(f.getString("author"))
        return JSONObject().put("id", id).put("title", f.getString("title")).put("slug", slug(f.getString("title")))
            .put("shape", f.getString("shape")).put("device", f.getString("device"))
            .put("author", a?.getString("username") ?: "").put("author_id", f.getString("author"))
            .put("is_partner", a?.optBoolean("partner") ?: false).put("like_count", likeCount(id))
            .put("dominant_color", f.getString("color")).put("color_bucket", bucket(f.getString("color")))
            .put("is_free", f.getBoolean("free")).put("wff_token", wffToken(f))
            .put("description", f.optString("description")).put("view_count", f.getInt("views"))
            .put("created_date", f.getString("created")).put("tags", f.optString("tags"))
            .put("tags_admin", nul(f.optString("tags_admin").ifEmpty { null })).put("features", f.optString("features"))
            .put("is_remixable", f.optBoolean("remix", true)).put("wfotw_win_date", nul(f.optString("wfotw").ifEmpty { null }))
            .put("build_source", nul(f.optString("build").ifEmpty { null })).put("mp4_vn", f.optInt("mp4"))
            .put("installs", f.getInt("installs")).put("share_count", f.optInt("shares"))
            .put("og_template_id", nul(f.optString("og").ifEmpty { null }))
    }

    fun faceArray(l: List<JSONObject>) = JSONArray(l.map { faceJson(it) })

    /**
     * Face list filters from the query: device, shape, remixable=1, clean=1 (no flagged faces),
     * features=a,b (all of them), colors=<bucket>, sort (popular, trending, new/recent), offset, limit
     * (or [limit] when given).
     */
    fun filter(r: Req, from: List<JSONObject> = faces, sort: String? = null, limit: Int? = null): List<JSONObject> {
        val feats = r.q["features"]?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }.orEmpty()
        var l = from.filter { f ->
            (r.q["device"] == null || f.getString("device") == r.q["device"]) &&
                (r.q["shape"] == null || f.getString("shape") == r.q["shape"]) &&
                (r.q["remixable"] != "1" || f.optBoolean("remix", true)) &&
                (r.q["clean"] != "1" || "flagged" !in f.optString("tags_admin")) &&
                f.optString("features").split(',').containsAll(feats) &&
                (r.q["colors"] == null || bucket(f.getString("color")).equals(r.q["colors"], true))
        }
        l = when (r.q["sort"] ?: sort) {
            "popular" -> l.sortedByDescending { it.getInt("installs") }
            "trending" -> l.sortedByDescending { it.getInt("week") }
            "new", "recent" -> l.sortedByDescending { it.getString("created") }
            else -> l
        }
        return l.drop(r.int("offset", 0)).take(limit ?: r.int("limit", 100))
    }

    /** Wear faces that may be shown anywhere (not flagged). */
    fun shown(l: List<JSONObject> = faces) = l.filter { it.getString("device") == "wear" && "flagged" !in it.optString("tags_admin") }

    // ── users ──
    fun authJson(u: JSONObject, token: String) = JSONObject().put("token", token).put("user", JSONObject()
        .put("user_id", u.getString("id")).put("username", u.getString("username")).put("email", u.getString("email"))
        .put("user_role", u.getString("role")).put("purchases", u.strs("purchases").joinToString(",")))

    fun followers(id: String) = users.filter { id in it.strs("following") }

    // ── placeholder art: the colour (and whether round) an image path's name stands for ──
    fun artFor(name: String): Pair<String, Boolean> {
        val key = name.removePrefix("banner_").replace(Regex("_(large|small|thumb|w\\d+)$"), "")
        face(key)?.let { return it.getString("color") to (it.getString("shape") == "R") }
        user(key)?.let { return it.getString("color") to true }
        list("drafts").firstOrNull { it.getString("id") == key }?.let { return it.getString("color") to (it.getString("shape") == "R") }
        list("wallpapers").firstOrNull { it.getString("id") == key }?.let { return it.getString("color") to false }
        list("drops").firstOrNull { it.getString("id") == key }?.let { d -> face(d.getString("item"))?.let { return it.getString("color") to false } }
        collections.firstOrNull { it.getString("id") == key }?.let { c -> face(c.strs("items").firstOrNull())?.let { return it.getString("color") to false } }
        val palette = listOf("EF4444", "F59E0B", "22C55E", "0EA5E9", "6366F1", "A855F7", "EC4899", "64748B")
        return palette[Math.floorMod(key.hashCode(), palette.size)] to false
    }

    /** A face's .watch package: its watch.xml. */
    fun watchPackage(f: JSONObject): ByteArray = zip(listOf("watch.xml" to "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
        "<Watch name=\"${f.getString("title")}\" shape=\"${f.getString("shape")}\" bg_color=\"${f.getString("color")}\"/>\n"))

    private fun zip(entries: List<Pair<String, String>>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /** A component's bundle: watch.xml with its layers plus component.json. */
    fun bundle(c: JSONObject): ByteArray {
        val layers = c.getJSONArray("layers").let { a -> List(a.length()) { a.getJSONObject(it) } }.joinToString("") { l ->
            "<Layer " + l.keys().asSequence().joinToString(" ") { "$it=\"${l.getString(it)}\"" } + "/>"
        }
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Watch build_source=\"studio\" name=\"${c.getString("name")}\" " +
            "shape=\"R\" bg_color=\"000000\">$layers</Watch>\n"
        val meta = JSONObject().put("bundle_version", 1).put("component_id", c.getString("id")).put("name", c.getString("name"))
            .put("description", c.optString("description")).put("tags", c.optString("tags"))
        return zip(listOf("watch.xml" to xml, "component.json" to meta.toString(2)))
    }
}

// ── string lists kept in the JSON ──
internal fun JSONObject.strs(k: String): List<String> = optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
internal fun JSONObject.setStrs(k: String, v: List<String>) { put(k, JSONArray(v)) }
/** Adds [v] to the list [k] when [on], removes it otherwise; true when the list changed. */
internal fun JSONObject.mark(k: String, v: String, on: Boolean): Boolean {
    val l = strs(k)
    if ((v in l) == on) return false
    setStrs(k, if (on) l + v else l - v)
    return true
}
internal fun nul(v: Any?): Any = v ?: JSONObject.NULL
