package slide.watchFrenzy.nativeshell

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Face shape codes the shell can render: round, and the A- (complication, fullscreen, video) kinds. */
val RENDERABLE_SHAPES = setOf("R", "AC", "AF", "AV")

/**
 * The shell's HTTP client: JSON over HttpURLConnection to [DevFeatures.serverURL], signed with the
 * session's bearer token, plus Face parsing, the session and the account cache. Most feature calls
 * stand beside it as extensions (ShellApiHome.kt, SignIn.kt, Detail.kt, ...).
 */
object ShellApi {
    // Sent as the "platform" field of the Google sign-in request.
    const val platform = "android"

    // userId ties the cached account to one user; accountSnapshot ignores it once someone else is
    // signed in.
    data class Account(val userId: String, val premium: Boolean, val createdAt: Instant?, val at: Long)
    data class ShareTemplate(val id: String, val name: String, val width: Int, val height: Int)

    /** The last account loadAccount fetched; it reuses it for a minute. */
    @Volatile
    var account: Account? = null

    /** Premium flag and creation date of the signed-in user's cached account, when there is one. */
    val accountSnapshot: Pair<Boolean, Instant?>?
        get() = account?.takeIf { it.userId == myUserId() }?.let { it.premium to it.createdAt }

    // Signed in means only that a session exists; its token may still be empty, and authorize then
    // sends no header.
    fun isSignedIn(): Boolean = ShellSession.current != null
    fun myUserId(): String? = ShellSession.current?.id

    fun saveSession(context: Context, user: ShellUser) {
        ShellSession.init(context)
        ShellSession.save(user)
    }

    /** The WebView jar's cookies for the server, as one Cookie header value. */
    fun cookies(): String? = runCatching { CookieManager.getInstance().getCookie(DevFeatures.serverURL) }.getOrNull()

    // With no session or an empty token the request carries no Authorization header and goes out
    // anonymous.
    fun authorize(conn: HttpURLConnection) {
        ShellSession.current?.token?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    }

    // Every connection is signed. It allows 10 s to connect and 20 s per read, and the caller must
    // disconnect it.
    fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
        authorize(this)
    }

    /** The body of a GET on [url]; an answer other than 2xx throws. */
    fun get(url: String): String {
        val con = open(url)
        try {
            // Reading responseCode before inputStream makes a 4xx or 5xx report its status and URL
            // rather than the stream's own exception.
            if (con.responseCode !in 200..299) throw IOException("HTTP ${con.responseCode} from $url")
            return con.inputStream.bufferedReader().use { it.readText() }
        } finally {
            con.disconnect()
        }
    }

    /** [method] on [path] under the server with a JSON body: the status and the answer's JSON (empty if none). */
    private fun send(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> {
        // The path is joined with a single slash, so it must not begin with "/".
        val con = open("${DevFeatures.serverURL}/$path")
        try {
            con.requestMethod = method
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                // The body is written before responseCode is read, because reading the code is
                // what sends the request.
                con.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = con.responseCode
            // errorStream may be null for an error without a body; text is then null.
            val text = (if (code < 400) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() }
            // A missing or non-JSON body becomes an empty object, so callers' optString reads give
            // "".
            return code to (runCatching { JSONObject(text!!) }.getOrNull() ?: JSONObject())
        } finally {
            con.disconnect()
        }
    }

    suspend fun postJson(path: String, body: JSONObject): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) { send("POST", path, body) }

    /** A pack write: null when it succeeded, else the server's error or [fallback]. */
    suspend fun packRequest(method: String, path: String, body: JSONObject?, fallback: String): String? =
        withContext(Dispatchers.IO) {
            // Any throw, from the network or the JSON, yields fallback, so null always means the
            // write succeeded.
            runCatching {
                val (code, answer) = send(method, path, body)
                if (code in 200..299) null else answer.optString("error").ifBlank { fallback }
            }.getOrDefault(fallback)
        }

    /** Fire-and-forget POST, for counters whose answer nobody waits for. */
    private fun post(path: String, body: JSONObject) {
        // Each call gets its own thread, and its result and failures are dropped.
        thread { runCatching { send("POST", path, body) } }
    }

    /** An auth answer: on 200 the user becomes the session, else the server's error. */
    fun authResult(answer: Pair<Int, JSONObject>): AuthResult {
        val (code, o) = answer
        val u = o.optJSONObject("user")
        // A 200 without a "user" object is an error too. A blank server message falls back to the
        // generic text.
        if (code != 200 || u == null) return AuthResult.Error(o.optString("error").ifBlank { "Something went wrong. Please try again." })
        // getString throws when user_id or token is missing, so such an answer escapes as an
        // exception, not an Error.
        val user = ShellUser(
            u.getString("user_id"), u.optString("username"), u.optString("email"),
            u.optString("user_role").ifBlank { "user" }, u.optString("purchases"), o.getString("token"),
        )
        // The session is saved here, before Ok is returned.
        ShellSession.save(user)
        return AuthResult.Ok(user)
    }

    suspend fun googleSignIn(name: String, email: String, idToken: String): AuthResult = authResult(
        postJson("api/auth/google", JSONObject().put("name", name).put("email", email).put("idToken", idToken).put("platform", platform))
    )

    // org.json gives JSON null as the text "null", so author maps it to "". dominantColor keeps
    // only six-character values such as "1A2B3C".
    fun parseFace(o: JSONObject): Face = Face(
        id = o.optString("id"),
        title = o.optString("title").ifBlank { o.optString("name") },
        shape = o.optString("shape"),
        likes = o.optInt("like_count"),
        dominantColor = o.optString("dominant_color").takeIf { it.length == 6 },
        isPartner = o.optBoolean("is_partner"),
        mp4Vn = o.optInt("mp4_vn"),
        author = o.optString("author").takeIf { it != "null" } ?: "",
    )

    // Faces of any other shape are dropped from feeds and following.
    fun renderable(face: Face): Boolean = face.shape in RENDERABLE_SHAPES

    /** Every watch of a profile answer, most liked first. */
    fun trendingOrder(watches: JSONArray): List<Face> =
        (0 until watches.length()).map { parseFace(watches.getJSONObject(it)) }.sortedByDescending { it.likes }

    suspend fun serverPremium(): Boolean = loadAccount()?.premium ?: false
    suspend fun accountCreatedAt(): Instant? = loadAccount()?.createdAt
    suspend fun refreshAccount(): Account? {
        // Clearing the cache makes loadAccount fetch again instead of reusing its last answer.
        account = null
        return loadAccount()
    }

    /** A named feed: its title and renderable faces. A missing feed throws. */
    suspend fun feed(id: String): Pair<String, List<Face>> = feedOrNull(id) ?: throw IOException("No feed $id")

    /** As [feed], but null when the server has no such feed (404), e.g. a personal one when signed out. */
    suspend fun feedOrNull(id: String): Pair<String, List<Face>>? = feedWatches(id)?.let { (title, watches) ->
        title to watches.map(::parseFace).filter(::renderable)
    }

    /** A feed's title and raw watches, or null on 404; other failures throw. */
    private suspend fun feedWatches(id: String): Pair<String, List<JSONObject>>? = withContext(Dispatchers.IO) {
        // The id is URL-encoded, so "my feed" is sent as "my+feed".
        val con = open("${DevFeatures.serverURL}/api/feed/${URLEncoder.encode(id, "UTF-8")}?device=wear")
        try {
            // 404 is the only status read as "no such feed"; every other non-2xx throws.
            if (con.responseCode == 404) return@withContext null
            if (con.responseCode !in 200..299) throw IOException("HTTP ${con.responseCode} from feed $id")
            val o = JSONObject(con.inputStream.bufferedReader().use { it.readText() })
            // An answer without "watches" gives an empty list, not an error.
            val arr = o.optJSONArray("watches") ?: JSONArray()
            o.optString("title") to (0 until arr.length()).map { arr.getJSONObject(it) }
        } finally {
            con.disconnect()
        }
    }

    suspend fun freshFaces(): List<Face> = faceList("api/watches/new?device=wear&limit=60&clean=1&sort=recent")

    /** Faces from the designers the signed-in user follows, each with its designer's id. */
    suspend fun following(): List<Pair<Face, String>> =
        (feedWatches("following") ?: throw IOException("No feed following")).second
            .map { parseFace(it) to it.optString("author_id") }.filter { renderable(it.first) }

    /** A collection's name and faces. */
    suspend fun collection(slug: String): Pair<String, List<Face>> =
        withContext(Dispatchers.IO) { collectionDetail(slug).let { (info, faces) -> info.name to faces } }

    /** Today's free face, or null when there is none. */
    suspend fun freeToday(): Face? = withContext(Dispatchers.IO) {
        // get throws on a non-2xx answer; an answer with no "watch" object gives null.
        JSONObject(get("${DevFeatures.serverURL}/api/free-today?device=wear")).optJSONObject("watch")?.let(::parseFace)
    }

    /** Ids of the partner designers. */
    suspend fun partnerIds(): Set<String> = withContext(Dispatchers.IO) {
        val arr = JSONObject(get("${DevFeatures.serverURL}/api/partners")).optJSONArray("partnerIds") ?: JSONArray()
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    /** The new like state of a face, or null when the toggle failed. */
    suspend fun toggleLike(id: String): Boolean? = withContext(Dispatchers.IO) {
        // Only a 200 counts. Any other status or a throw gives null, so the caller keeps its old
        // like state.
        runCatching { send("POST", "api/like", JSONObject().put("item_id", id)) }.getOrNull()
            ?.takeIf { it.first == 200 }?.second?.optBoolean("liked")
    }

    /** The face's .watch file, downloaded once into the cache. */
    suspend fun watchFile(context: Context, face: Face): File = withContext(Dispatchers.IO) {
        // The cache is keyed by face id alone, and an existing file is reused as it is.
        val file = File(context.cacheDir, "watches/${face.id}.watch")
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val con = open(face.watchUrl)
            try {
                if (con.responseCode !in 200..299) throw IOException("HTTP ${con.responseCode} for ${face.id}.watch")
                // The download goes to a .part file that is then renamed, so an interrupted copy
                // never leaves the file the exists() check accepts.
                val part = File(file.path + ".part")
                con.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } finally {
                con.disconnect()
            }
        }
        file
    }

    fun trackEvent(id: String, event: String) = post("api/events", JSONObject().put("item_id", id).put("event", event))
    fun logAdGate(id: String, stage: String) = post("api/ad-gate", JSONObject().put("item_id", id).put("stage", stage))

    fun bannerUrl(packId: String): String = "${DevFeatures.serverURL}/packs/banner_${packId}_w1080.webp"
    fun shareTemplateThumbUrl(id: String): String = "${DevFeatures.serverURL}/share-templates/${id}_thumb.webp"

    object ops {
        /** Flips following [userId] from [following]; throws when the server refuses. */
        suspend fun follow(userId: String, following: Boolean) {
            // The request sends the opposite of the current state: following = true unfollows.
            if (!ShellApi.setFollowing(userId, !following)) throw IOException("Couldn't update follow")
        }
    }
}
