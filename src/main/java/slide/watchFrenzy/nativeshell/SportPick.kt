package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.PhoneDataPublisher
import slide.watchFrenzy.SportSignal

/**
 * Sport pick reads and writes against the server, done natively:
 *  - `GET  api/sport/fixtures/today` — the picks sheet (fixtures + tests)
 *  - `POST api/sport/subscribe`      — subscribe (body {fixtureId,favId};
 *    `DELETE` clears it). The local pick cookies, prefs and topic subscription
 *    are then updated to match.
 *  - `GET  api/sport/current`        — the current pick.
 * Requests are authorized via [ShellApi].
 */
internal object SportPick {

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)

    fun fixture(c: Context): String? = prefs(c).getString("sport_fixture_id", null)?.takeIf { it.isNotBlank() }
    fun team(c: Context): String? = prefs(c).getString("sport_fav_id", null)?.takeIf { it.isNotBlank() }

    private fun open(path: String): HttpURLConnection =
        (URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 10_000; ShellApi.authorize(this)
        }

    private fun read(c: HttpURLConnection): JSONObject? = try {
        // Non-2xx codes, network errors and bodies that are not a JSON object all yield null
        // rather than throwing.
        if (c.responseCode !in 200..299) null
        else JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
    } catch (e: Throwable) { null }

    /** Current pick from the server, or null. */
    suspend fun current(c: Context): JSONObject? = withContext(Dispatchers.IO) {
        val f = fixture(c)?.let { "fixture=$it" }
        val t = team(c)?.let { "team=$it" }
        // With both ids stored this gives "api/sport/current?fixture=5&team=9"; with neither, no
        // "?" is appended.
        read(open("api/sport/current" + listOfNotNull(f, t).takeIf { it.isNotEmpty() }?.joinToString("&")?.let { "?$it" }.orEmpty()))
    }

    /** Today's picks: the "fixtures" and "tests" lists, or null when the read fails. */
    suspend fun today(): Pair<List<JSONObject>, List<JSONObject>>? = withContext(Dispatchers.IO) {
        val obj = read(open("api/sport/fixtures/today")) ?: return@withContext null
        fun list(key: String): List<JSONObject> {
            val arr = obj.optJSONArray(key) ?: return emptyList()
            // getJSONObject throws if any element is not an object; that throw is not caught here.
            return (0 until arr.length()).map { arr.getJSONObject(it) }
        }
        list("fixtures") to list("tests")
    }

    /**
     * Subscribe to [fixtureId] with [favId], or clear the pick when [fixtureId] is null.
     * On success the two pick cookies and prefs are updated locally and the previous
     * fixture topic is unsubscribed. Returns true when the server took it.
     */
    suspend fun pick(c: Context, fixtureId: Long?, favId: Long?): Boolean = withContext(Dispatchers.IO) {
        val ok = try {
            val conn = open("api/sport/subscribe")
            if (fixtureId == null) conn.requestMethod = "DELETE"
            else {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // A missing favId is sent as 0, which the local cookie and prefs code below treats
                // the same as no favourite.
                conn.outputStream.use { it.write(JSONObject().put("fixtureId", fixtureId).put("favId", favId ?: 0L).toString().toByteArray()) }
            }
            conn.responseCode in 200..299
        } catch (e: Throwable) { false }
        // Local cookies, prefs and topics change only after a 2xx reply, so a failed request
        // leaves the previous pick intact.
        if (!ok) return@withContext false
        // Mirror the pick cookies locally and drop the previous topic subscription.
        val cm = CookieManager.getInstance()
        // 60 * 24 * 3600 = 5,184,000 seconds, about 60 days; a cleared pick uses 0 so the fixture
        // cookie expires at once.
        val ttl = if (fixtureId == null) 0 else 60 * 24 * 3600
        cm.setCookie(DevFeatures.serverURL, "sport_fixture_id=${fixtureId?.toString().orEmpty()}; path=/; max-age=$ttl")
        // The fav cookie is written empty with max-age 0 when favId is null or 0, so it expires
        // immediately instead of holding a zero id.
        cm.setCookie(DevFeatures.serverURL, "sport_fav_id=${if (favId != null && favId != 0L) favId.toString() else ""}; path=/; max-age=${if (favId != null && favId != 0L) ttl else 0}")
        cm.flush()
        // Read before the prefs write below, otherwise the old fixture id would already be
        // overwritten and its topic never unsubscribed.
        val previous = fixture(c)
        val next = fixtureId?.toString().orEmpty()
        // Switching from fixture 12 to 34 drops topic "sport_fixture_12"; re-picking 12 or having
        // no stored fixture leaves topics alone.
        if (previous != null && previous != next) {
            try { FirebaseMessaging.getInstance().unsubscribeFromTopic("sport_fixture_$previous") } catch (e: Throwable) {}
        }
        // A cleared pick stores an empty string, which fixture() reads back as null because blank
        // values are filtered out.
        prefs(c).edit().putString("sport_fixture_id", next).apply {
            if (favId != null && favId != 0L) putString("sport_fav_id", favId.toString()) else remove("sport_fav_id")
            apply()
        }
        // Re-derive the subscription and republish sport data right away when fresh.
        val app = c.applicationContext
        SportSignal.reconcileSubscription(app)
        if (SportSignal.isFresh(app)) PhoneDataPublisher.publishSport(app)
        true
    }
}
