/*
 * Fetches and parses battle-week data, and posts votes and predictions, over HttpURLConnection
 * against DevFeatures.serverURL. Each public network call switches to Dispatchers.IO and goes
 * through request, which opens the connection via open, optionally writes a JSON body, copies
 * Set-Cookie headers into the WebView CookieManager, and returns the status code with the body
 * parsed as JSON. current stores the raw JSON in lastJson and then hands it to parse, which maps
 * it into BattlesData, BattleMatch and BattleUser values. vote and predict turn every failure into
 * a message string, while current and leaderboard throw on a non-2xx status.
 */
package slide.watchFrenzy.nativeshell

import android.os.Build
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/**
 * Android-native Battles client: every request goes through [open], which sets
 * the User-Agent and applies [ShellApi.authorize].
 */
object BattlesApi {
    /**
     * Built once from the device's Android release and model in the form of a WebView user agent,
     * with an extra trailing token.
     */
    private val userAgent = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; wv) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 WatchMakerNative"

    /** Raw /api/battles/current JSON of the latest successful fetch. */
    @Volatile var lastJson: JSONObject? = null

    private fun open(path: String): HttpURLConnection {
        // The path is appended after a slash, so callers pass it without a leading slash, as in
        // "api/battles/current".
        val conn = URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection
        // A slow connect fails after 10 s and a stalled read after 15 s, surfacing as an exception
        // from responseCode or the stream read.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", userAgent)
        ShellApi.authorize(conn)
        return conn
    }

    private fun keepCookies(conn: HttpURLConnection) {
        val cm = CookieManager.getInstance()
        // headerFields includes a null key for the status line; the nullable String equals returns
        // false for it, so it is skipped.
        for ((key, values) in conn.headerFields) {
            if (key.equals("Set-Cookie", ignoreCase = true)) {
                // Each cookie is stored against the server URL in the shared WebView cookie store.
                for (cookie in values) cm.setCookie(DevFeatures.serverURL, cookie)
            }
        }
        // flush writes the cookies to persistent storage immediately instead of waiting for the
        // periodic sync.
        cm.flush()
    }

    /** GET by default; pass a body to POST JSON instead (vote/predict). */
    private fun request(path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val conn = open(path)
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Runs before the status check, so cookies from error responses are kept too.
        keepCookies(conn)
        // Non-2xx bodies come from errorStream, which can be null; in that case the text is empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Empty or non-JSON text yields an empty JSONObject, so callers then rely only on the
        // status code.
        val json = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
        return code to json
    }

    /** Parses the first 19 chars of a UTC timestamp to epoch millis, or null. */
    private fun time(input: String?): Long? {
        // Null or blank input returns null without parsing.
        val trimmed = input?.takeIf { it.isNotBlank() } ?: return null
        return try {
            // A new formatter per call avoids sharing a SimpleDateFormat across IO threads.
            // Keeping only 19 characters drops fractional seconds and any zone suffix, and the
            // rest is read as UTC. Any parse failure gives null.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(trimmed.take(19))?.time
        } catch (_: Throwable) { null }
    }

    private fun entrant(e: JSONObject): BattleEntrant {
        // getString throws if itemId is missing, which fails the whole parse.
        val itemId = e.getString("itemId")
        val it = e.optJSONObject("item")
        // optString yields the text "null" for a JSON null, hence that check. A blank or null name
        // falls back to itemId.
        val name = it?.optString("itemName")?.takeIf { s -> s.isNotBlank() && s != "null" } ?: itemId
        return BattleEntrant(
            face = Face(
                id = itemId,
                title = name.trim(),
                shape = it?.optString("shape")?.takeIf { s -> s.isNotBlank() && s != "null" } ?: "R",
                0,
                dominantColor = it?.optString("dominantColor")?.takeIf { s -> s.isNotBlank() && s != "null" },
            ),
            author = it?.optString("author")?.takeIf { s -> s.isNotBlank() && s != "null" },
        )
    }

    /**
     * One request for the whole sheet — current week, published bracket and the
     * signed-in user's assigned/predicted/voted state.
     */
    suspend fun current(): BattlesData = withContext(Dispatchers.IO) {
        val (code, json) = request("api/battles/current")
        // On a non-2xx status this throws IllegalStateException("HTTP <code>"), and lastJson keeps
        // the previous successful value.
        if (code !in 200..299) error("HTTP $code")
        lastJson = json
        parse(json)
    }

    /** Pure parse of the /api/battles/current JSON. */
    fun parse(j: JSONObject): BattlesData {
        // Without a week object, matches and user are ignored and empty data is returned.
        val jw = j.optJSONObject("week") ?: return BattlesData(null, emptyList(), null)
        // weekDate and state are required. activeRound is kept only if it is one of BATTLE_ROUNDS
        // and is null otherwise.
        val week = BattleWeek(
            weekDate = jw.getString("weekDate"),
            platform = jw.optString("platform"),
            state = jw.getString("state"),
            activeRound = jw.optString("activeRound")
                .takeIf { it in BATTLE_ROUNDS },
            winnerItemId = jw.optString("winnerItemId")
                .takeIf { it.isNotBlank() && it != "null" },
        )
        // A missing matches array gives an empty list. Each element must have matchId, round,
        // slot, left and right, or a JSONException aborts the parse.
        val matches = (0 until (j.optJSONArray("matches")?.length() ?: 0)).map { i ->
            val m = j.optJSONArray("matches")!!.getJSONObject(i)
            // winnerSide stays null unless it is exactly "left" or "right". closesAt is null when
            // absent or unparsable.
            BattleMatch(
                matchId = m.getInt("matchId"),
                round = m.getString("round"),
                slot = m.getInt("slot"),
                left = entrant(m.getJSONObject("left")),
                right = entrant(m.getJSONObject("right")),
                winnerSide = m.optString("winnerSide").takeIf { it == "left" || it == "right" },
                closesAt = time(m.optString("closesAt")),
            )
        }
        val ju = j.optJSONObject("user")
        val user = ju?.let {
            val assigned = it.optJSONObject("assigned")
            val predictions = it.optJSONObject("predictions")
            val votes = it.optJSONObject("votes")
            // A missing perfectRun or streak becomes an empty object, so the defaults apply:
            // "locked" rounds, zero counts, and stillAlive true.
            val pr = it.optJSONObject("perfectRun") ?: JSONObject()
            val sk = it.optJSONObject("streak") ?: JSONObject()
            // A round whose assigned value is missing, zero or negative is left out. For votes,
            // non-integer keys are skipped, so {"12":"left","x":"right"} gives {12="left"}.
            BattleUser(
                assigned = BATTLE_ROUNDS.mapNotNull { r ->
                    assigned?.optInt(r, -1)?.takeIf { n -> n > 0 }?.let { n -> r to n }
                }.toMap(),
                // predictions.<round> is an object or absent; only its `side` is read.
                predictions = BATTLE_ROUNDS.mapNotNull { r ->
                    predictions?.optJSONObject(r)?.optString("side")
                        ?.takeIf { s -> s.isNotBlank() }?.let { s -> r to s }
                }.toMap(),
                votes = votes?.let { v ->
                    v.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to v.getString(k) } }
                        .toMap()
                } ?: emptyMap(),
                perfectRun = PerfectRun(
                    qf = pr.optString("qf", "locked"),
                    sf = pr.optString("sf", "locked"),
                    f = pr.optString("f", "locked"),
                    correctSoFar = pr.optInt("correctSoFar"),
                    stillAlive = pr.optBoolean("stillAlive", true),
                ),
                streak = BattleStreak(
                    currentStreak = sk.optInt("currentStreak"),
                    longestStreak = sk.optInt("longestStreak"),
                    totalPerfect = sk.optInt("totalPerfect"),
                ),
            )
        }
        return BattlesData(week, matches, user)
    }

    /** POST vote → null on success, else the server's inline reason. */
    suspend fun vote(matchId: Int, side: String): String? = withContext(Dispatchers.IO) {
        // Any exception, including a timeout, is turned into the generic message instead of
        // propagating to the caller.
        try {
            val (code, json) = request(
                "api/battles/vote",
                JSONObject().put("matchId", matchId).put("side", side),
            )
            // Uses the server's error field when it is non-blank; optString returns "" when the
            // field is absent.
            if (code in 200..299) null
            else json.optString("error").ifBlank { "Couldn't record your vote" }
        } catch (_: Throwable) { "Couldn't record your vote" }
    }

    /** POST predict → null on success, else the server's inline reason. */
    suspend fun predict(round: String, side: String): String? = withContext(Dispatchers.IO) {
        // Handles failures the same way as vote, with its own fallback message.
        try {
            val (code, json) = request(
                "api/battles/predict",
                JSONObject().put("round", round).put("side", side),
            )
            if (code in 200..299) null
            else json.optString("error").ifBlank { "Couldn't save your prediction" }
        } catch (_: Throwable) { "Couldn't save your prediction" }
    }

    /** GET /api/leaderboard → the entry rows + the caller's own user id, if any. */
    suspend fun leaderboard(category: String): Pair<List<LeaderEntry>, String?> =
        withContext(Dispatchers.IO) {
            val (code, json) = request("api/leaderboard?category=$category&platform=android")
            if (code !in 200..299) error("HTTP $code")
            // A missing entries array gives an empty list. Missing fields default to 0 or "".
            val entries = (0 until (json.optJSONArray("entries")?.length() ?: 0)).map { i ->
                val e = json.optJSONArray("entries")!!.getJSONObject(i)
                LeaderEntry(
                    rank = e.optInt("rank"),
                    userId = e.optString("userId"),
                    username = e.optString("username"),
                    score = e.optInt("score"),
                )
            }
            // viewerUserId becomes null when it is absent, blank or the text "null".
            entries to json.optString("viewerUserId").takeIf { it.isNotBlank() && it != "null" }
        }

    /** Absolute URL of an asset under the server's /battles/ path. */
    fun asset(path: String): String = "${DevFeatures.serverURL}/battles/$path"
}
