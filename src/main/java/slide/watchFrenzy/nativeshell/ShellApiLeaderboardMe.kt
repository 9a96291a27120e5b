package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** The viewer's own standing and score on the [category] board. Any failure
    returns null. */
suspend fun ShellApi.leaderboardMe(category: String): BoardMe? = withContext(Dispatchers.IO) {
    try {
        val j = JSONObject(get("${DevFeatures.serverURL}/api/leaderboard/me?category=$category&platform=android"))
        // isNull keeps a null rank apart from rank 0; a missing score or total reads as 0.
        BoardMe(
            signedIn = j.optBoolean("signedIn"),
            rank = if (j.isNull("rank")) null else j.optInt("rank"),
            score = j.optLong("score"),
            total = j.optLong("total"),
        )
    } catch (e: Throwable) { null }
}
