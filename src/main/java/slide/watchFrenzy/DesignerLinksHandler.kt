/*
 * Answers data requests from a connected Wear OS node. Each public handler checks its input, then
 * launches a coroutine on the shared IO scope. That coroutine builds a server URL from
 * DevFeatures.serverURL, fetches JSON and trims it into a small projection. The handler sends the
 * result back through MessageClient on a path named after the request. The summarise functions are
 * pure transforms over org.json objects and need no call order. A failed fetch still yields a
 * reply holding an error object, except for the install handler, which only logs and hands a
 * successful result to WatchSender instead of replying.
 */
package slide.watchFrenzy

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Wearable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches designer-link data from the server and replies to the
 * requesting node over MessageClient with a compact JSON projection.
 *
 * Reply shapes:
 *  - profile        → {u,name,avatar,isPartner,followers,faces,bio,watches:[{id,title,slug,shape,device,isPremium}]}
 *  - watchface      → {w,title,slug,shape,device,authorId,authorName,isFree,isPartner}
 *  - top designers  → the server response as-is
 *  - chart          → {chart:[{position,movement,watch:{id,title,author,author_id,is_partner,isPremium}}]}
 *  - search         → {query,results:[{id,title,author,shape,isPremium}]}
 *  - color          → same shape as search
 *  - install watch  → no reply; dispatches via WatchSender.
 * On fetch failure the reply carries `error = "fetch_failed"`.
 */
object DesignerLinksHandler {

    /**
     * Timeouts in milliseconds. The read timeout limits each blocking read, not the whole
     * download, so a slow but steady body can take longer than 6000 ms.
     */
    private const val TAG = "DesignerLinks"
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 6000

    /** Max watches included in a profile reply. */
    private const val MAX_WATCHES_IN_PROFILE = 30
    /** Max results included in a search reply. */
    private const val MAX_SEARCH_RESULTS = 50

    /**
     * SupervisorJob keeps one failing request from cancelling the scope or other requests in
     * flight. The IO dispatcher suits the blocking HttpURLConnection calls. Launched work is not
     * tied to the caller's lifecycle.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun handleProfileRequest(context: Context, sourceNodeId: String, userId: String) {
        // A blank id returns without any reply, so the requesting node receives nothing for it.
        if (userId.isBlank()) return
        scope.launch {
            val url = profileUrl(userId)
            // Null covers a non-2xx status, any network or parse exception, and a body that is not
            // a JSON object.
            val fetched = fetchJson(url)
            val json = if (fetched != null) {
                summariseProfile(userId, fetched)
            } else {
                JSONObject().apply {
                    put("u", userId)
                    put("error", "fetch_failed")
                }.toString()
            }
            // The user id is part of the path so the node can match the reply to the request it
            // made.
            sendReply(context, sourceNodeId, "response_phone>profile:$userId", json)
        }
    }

    /**
     * Takes no input and does no projection. The fetched object is only re-serialised, so key
     * order may differ from the server's text.
     */
    fun handleTopDesignersRequest(context: Context, sourceNodeId: String) {
        scope.launch {
            val fetched = fetchJson(topDesignersUrl())
            val json = fetched?.toString()
                ?: JSONObject().apply { put("error", "fetch_failed") }.toString()
            sendReply(context, sourceNodeId, "response_phone>top_designers", json)
        }
    }

    fun handleChartRequest(context: Context, sourceNodeId: String) {
        scope.launch {
            val fetched = fetchJson(chartUrl())
            val json = if (fetched != null) {
                // A chart object that arrives without a chart array still gives a valid reply of
                // {"chart":[]}, not an error.
                summariseChart(fetched)
            } else {
                JSONObject().apply { put("error", "fetch_failed") }.toString()
            }
            sendReply(context, sourceNodeId, "response_phone>chart", json)
        }
    }

    fun handleSearchRequest(context: Context, sourceNodeId: String, query: String) {
        // A blank query is dropped with no reply, like the other id-checked handlers.
        if (query.isBlank()) return
        scope.launch {
            val fetched = fetchJson(searchUrl(query))
            val json = if (fetched != null) {
                summariseSearch(query, fetched)
            } else {
                JSONObject().apply {
                    put("query", query)
                    put("error", "fetch_failed")
                }.toString()
            }
            sendReply(context, sourceNodeId, "response_phone>search", json)
        }
    }

    /**
     * The color endpoint returns a top-level array. It is fetched with fetchJsonArray and wrapped
     * under "previews" so summariseSearch can project it unchanged, with the bucket in the query
     * slot.
     */
    fun handleColorRequest(context: Context, sourceNodeId: String, bucket: String) {
        if (bucket.isBlank()) return
        scope.launch {
            val arr = fetchJsonArray(colorBrowseUrl(bucket))
            val json = if (arr != null) {
                val obj = JSONObject().apply { put("previews", arr) }
                summariseSearch(bucket, obj)
            } else {
                JSONObject().apply {
                    put("query", bucket)
                    put("error", "fetch_failed")
                }.toString()
            }
            // Replies on the same path as search, so the node can tell the two apart only by the
            // query value.
            sendReply(context, sourceNodeId, "response_phone>search", json)
        }
    }

    fun handleWatchfaceRequest(context: Context, sourceNodeId: String, itemIdOrSlug: String) {
        // The id or slug is echoed back as "w" in both the success and the error reply.
        if (itemIdOrSlug.isBlank()) return
        scope.launch {
            val fetched = fetchJson(watchfaceUrl(itemIdOrSlug))
            val json = if (fetched != null) {
                summariseWatchface(itemIdOrSlug, fetched)
            } else {
                JSONObject().apply {
                    put("w", itemIdOrSlug)
                    put("error", "fetch_failed")
                }.toString()
            }
            sendReply(context, sourceNodeId, "response_phone>watchface:$itemIdOrSlug", json)
        }
    }

    /** Fetches the item JSON for a deep-linked watch and, if it carries a
     *  wff_token, pushes it via [WatchSender]. */
    fun handleInstallWatchRequest(context: Context, itemIdOrSlug: String) {
        // Install sends nothing back to the requesting node on any path, including failures;
        // outcomes show only in the log.
        if (itemIdOrSlug.isBlank()) return
        scope.launch {
            val fetched = fetchJson(watchfaceUrl(itemIdOrSlug)) ?: run {
                Log.d(TAG, "handleInstallWatchRequest: fetch failed for $itemIdOrSlug")
                return@launch
            }
            // If the server omits "id", the requested key is used as is, which may be a slug
            // rather than a numeric id.
            val resolvedId = fetched.optString("id", itemIdOrSlug)
            val wffToken = fetched.optString("wff_token", "")
            val title = fetched.optString("title", "")
            // Without a token there is nothing to push, so the coroutine ends here.
            if (wffToken.isBlank()) {
                Log.d(TAG, "handleInstallWatchRequest: missing wff_token for $resolvedId — old face or not published?")
                return@launch
            }
            // Hand off to WatchSender on the main dispatcher.
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                // The launching coroutine suspends until this call returns on the main thread.
                WatchSender.send(
                    context = context,
                    watchFaceId = resolvedId,
                    action = "push",
                    wffBase64 = wffToken,
                    watchName = title
                )
            }
        }
    }

    // ─── URL builders ─────────────────────────────────────────────

    internal fun profileUrl(userId: String): String =
        "${DevFeatures.serverURL}/api/user/$userId?device=wear"

    /**
     * The id or slug is inserted as a path segment exactly as given.
     */
    internal fun watchfaceUrl(itemId: String): String =
        "${DevFeatures.serverURL}/api/watch/$itemId"

    internal fun topDesignersUrl(): String =
        "${DevFeatures.serverURL}/api/top-designers?device=wear"

    /**
     * The server is asked for up to 100 entries, and summariseChart keeps all valid ones.
     */
    internal fun chartUrl(): String =
        "${DevFeatures.serverURL}/api/chart?platform=android&tier=vip&limit=100"

    internal fun searchUrl(query: String): String {
        // Form encoding turns spaces into "+": "red dial" becomes "red+dial".
        val q = URLEncoder.encode(query, "UTF-8")
        // Up to 150 suggestions are requested, but summariseSearch keeps at most the first 50.
        return "${DevFeatures.serverURL}/api/search/suggest?q=$q&device=wear&limit=150"
    }

    internal fun colorBrowseUrl(bucket: String): String {
        val b = URLEncoder.encode(bucket, "UTF-8")
        return "${DevFeatures.serverURL}/api/watches/new?colors=$b&device=wear&sort=popular&limit=50"
    }

    // ─── Trimmed-JSON projections ─────────────────────────────────

    internal fun summariseChart(raw: JSONObject): String {
        val chart = raw.optJSONArray("chart") ?: JSONArray()
        val trimmed = JSONArray()
        for (i in 0 until chart.length()) {
            // Non-object entries and entries without a watch object are skipped, so the output can
            // be shorter than the input.
            val entry = chart.optJSONObject(i) ?: continue
            val watch = entry.optJSONObject("watch") ?: continue
            trimmed.put(JSONObject().apply {
                // The fallback position uses the raw index. A third entry without "position" gets
                // 3 even if an earlier entry was skipped.
                put("position", entry.optInt("position", i + 1))
                put("movement", entry.optInt("movement", 0))
                put("watch", JSONObject().apply {
                    put("id", watch.optString("id", ""))
                    put("title", watch.optString("title", ""))
                    put("author", watch.optString("author", ""))
                    put("author_id", watch.optString("author_id", ""))
                    put("is_partner", watch.optBoolean("is_partner", false))
                    // Chart entries are always marked premium.
                    put("isPremium", true)
                })
            })
        }
        return JSONObject().apply { put("chart", trimmed) }.toString()
    }

    internal fun summariseSearch(query: String, raw: JSONObject): String {
        val previews = raw.optJSONArray("previews") ?: JSONArray()
        val trimmed = JSONArray()
        // The cap counts raw indexes before skipping. With 60 previews of which 5 of the first 50
        // are not objects, only 45 results come out.
        val cap = minOf(previews.length(), MAX_SEARCH_RESULTS)
        for (i in 0 until cap) {
            val e = previews.optJSONObject(i) ?: continue
            trimmed.put(JSONObject().apply {
                put("id", e.optString("id", ""))
                put("title", e.optString("title", ""))
                put("author", e.optString("author", ""))
                put("shape", e.optString("shape", ""))
                // A missing is_free counts as premium.
                put("isPremium", !e.optBoolean("is_free", false))
            })
        }
        return JSONObject().apply {
            put("query", query)
            put("results", trimmed)
        }.toString()
    }

    internal fun summariseWatchface(itemId: String, raw: JSONObject): String {
        return JSONObject().apply {
            put("w", itemId)
            put("title", raw.optString("title", ""))
            // Slug falls back to the requested key, so a request made by slug still returns a
            // usable slug.
            put("slug", raw.optString("slug", itemId))
            put("shape", raw.optString("shape", ""))
            put("device", raw.optString("device", ""))
            put("authorId", raw.optString("author_id", ""))
            put("authorName", raw.optString("author", ""))
            // A missing is_free reads as false here, the same default that the list projections
            // turn into isPremium = true.
            put("isFree", raw.optBoolean("is_free", false))
            put("isPartner", raw.optBoolean("is_partner", false))
        }.toString()
    }

    internal fun summariseProfile(userId: String, raw: JSONObject): String {
        val user = raw.optJSONObject("user")
        val watches = raw.optJSONArray("watches")
        val watchArr = JSONArray()
        // The cap counts raw indexes, so non-object entries among the first 30 shorten the list.
        val cap = minOf(watches?.length() ?: 0, MAX_WATCHES_IN_PROFILE)
        for (i in 0 until cap) {
            val w = watches?.optJSONObject(i) ?: continue
            watchArr.put(JSONObject().apply {
                put("id", w.optString("id", ""))
                put("title", w.optString("title", ""))
                put("slug", w.optString("slug", ""))
                put("shape", w.optString("shape", ""))
                put("device", w.optString("device", ""))
                // A missing is_free counts as premium.
                put("isPremium", !w.optBoolean("is_free", false))
            })
        }
        return JSONObject().apply {
            put("u", userId)
            // Name falls back to the user id when the user object or its name is absent.
            put("name", user?.optString("name", userId) ?: userId)
            put("avatar", user?.optString("avatar", "") ?: "")
            put("isPartner", user?.optBoolean("isPartner", false) ?: false)
            put("followers", user?.optInt("followersCount", 0) ?: 0)
            // Counts every raw entry, not the trimmed list: 45 watches give faces = 45 but at most
            // 30 in "watches".
            put("faces", watches?.length() ?: 0)
            val bio = user?.optString("bio", "") ?: ""
            // A 200-character bio becomes its first 140 characters plus "…", 141 in all. Bios of
            // 140 or fewer pass unchanged.
            put("bio", if (bio.length > 140) bio.substring(0, 140) + "…" else bio)
            put("watches", watchArr)
        }.toString()
    }

    // ─── Network helpers ──────────────────────────────────────────

    private suspend fun fetchJson(urlStr: String): JSONObject? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            // An https URL yields an HttpsURLConnection, which still satisfies this cast. Any
            // other scheme throws, and the catch below turns that into null.
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                // HttpURLConnection follows redirects only within the same protocol. A redirect
                // from http to https, or the reverse, ends up as a 3xx status and a null result.
                instanceFollowRedirects = true
            }
            // Reading responseCode opens the connection and sends the request. Connection errors
            // and timeouts surface here as exceptions.
            val status = conn.responseCode
            if (status !in 200..299) {
                Log.d(TAG, "fetchJson http=$status for $urlStr")
                return@withContext null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // JSONObject throws on a body that is an array or malformed text. The catch maps that
            // to null, just like a transport failure.
            JSONObject(body)
        } catch (e: Exception) {
            Log.d(TAG, "fetchJson failed for $urlStr: ${e.message}")
            null
        } finally {
            // Runs on every exit, including the early non-2xx return, so the connection is always
            // released.
            conn?.disconnect()
        }
    }

    /**
     * Same request and error handling as fetchJson, but the body must be a top-level JSON array.
     */
    private suspend fun fetchJsonArray(urlStr: String): JSONArray? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                instanceFollowRedirects = true
            }
            val status = conn.responseCode
            if (status !in 200..299) {
                Log.d(TAG, "fetchJsonArray http=$status for $urlStr")
                return@withContext null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A body that is an object rather than an array throws here and becomes null.
            JSONArray(body)
        } catch (e: Exception) {
            Log.d(TAG, "fetchJsonArray failed for $urlStr: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun sendReply(context: Context, sourceNodeId: String, path: String, body: String) {
        // Fire and forget; failures are only logged.
        try {
            // sendMessage returns a Task that is never awaited, so this method returns before
            // delivery. The failure listener catches asynchronous errors, and the catch block
            // covers errors thrown synchronously.
            Wearable.getMessageClient(context)
                .sendMessage(sourceNodeId, path, body.toByteArray(Charsets.UTF_8))
                .addOnFailureListener { e -> Log.d(TAG, "sendReply failed path=$path: ${e.message}") }
        } catch (e: Exception) {
            Log.d(TAG, "sendReply throw path=$path: ${e.message}")
        }
    }
}
