// The backend replacement's weekly battle (not the app's code): eight seeded faces in a bracket of
// quarter finals (matches 1-4), semi finals (5-6) and a final (7). A round's match goes to the side
// with more votes (the seed's tallies plus the users' votes), and its winners fill the next round. The
// seed's state names the open round; users vote on open matches and predict the side that wins the
// match assigned to them in each round. Perfect runs and streaks come from each user's battle history.
package watchfrenzy.host

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

internal object Battle {
    private val ROUNDS = listOf("qf", "sf", "f")
    private val FIRST = mapOf("qf" to 1, "sf" to 5, "f" to 7)
    private val SLOTS = mapOf("qf" to 4, "sf" to 2, "f" to 1)
    private val b get() = Data.db.getJSONObject("battle")

    /** Index of the open round; 3 once revealed, -1 while draft or locked. */
    private fun active() = when (b.getString("state")) { "qf_open" -> 0; "sf_open" -> 1; "f_open" -> 2; "revealed" -> 3; else -> -1 }
    private fun roundOf(m: Int) = ROUNDS.first { m >= FIRST[it]!! && m < FIRST[it]!! + SLOTS[it]!! }
    private fun closed(round: String) = ROUNDS.indexOf(round) < active()

    private fun tally(m: Int): IntArray {
        val t = b.getJSONObject("tallies").optJSONArray("$m")
        val out = intArrayOf(t?.optInt(0) ?: 0, t?.optInt(1) ?: 0)
        val votes = b.getJSONObject("votes")
        votes.keys().forEach { u -> when (votes.getJSONObject(u).optString("$m")) { "left" -> out[0]++; "right" -> out[1]++ } }
        return out
    }

    private fun winner(m: Int): String? = if (!closed(roundOf(m))) null else tally(m).let { if (it[0] >= it[1]) "left" else "right" }

    private fun entrants(m: Int): Pair<String, String> {
        val r = roundOf(m)
        val slot = m - FIRST[r]!!
        if (r == "qf") return b.getJSONArray("entrants").let { it.getString(2 * slot) to it.getString(2 * slot + 1) }
        val child = FIRST[ROUNDS[ROUNDS.indexOf(r) - 1]]!! + 2 * slot
        return winningItem(child) to winningItem(child + 1)
    }

    private fun winningItem(m: Int) = entrants(m).let { if (winner(m) == "left") it.first else it.second }

    private fun assigned(user: JSONObject, round: String) = FIRST[round]!! + Math.floorMod((user.getString("id") + round).hashCode(), SLOTS[round]!!)

    private fun entrant(id: String): JSONObject {
        val f = Data.face(id)
        return JSONObject().put("itemId", id).put("item", JSONObject().put("itemName", f?.getString("title") ?: id)
            .put("shape", f?.getString("shape") ?: "R").put("dominantColor", nul(f?.getString("color")))
            .put("author", nul(f?.let { Data.user(it.getString("author"))?.getString("username") })))
    }

    fun current(user: JSONObject?): JSONObject {
        val act = active()
        val hours = b.getLong("roundHours")
        val matches = JSONArray()
        for ((k, round) in ROUNDS.withIndex()) {
            if (k > act) break
            val closes = Data.loadedAt.plus(Duration.ofHours((k - act + 1) * hours)).toString()
            for (slot in 1..SLOTS[round]!!) {
                val m = FIRST[round]!! + slot - 1
                val (l, r) = entrants(m)
                matches.put(JSONObject().put("matchId", m).put("round", round).put("slot", slot).put("left", entrant(l))
                    .put("right", entrant(r)).put("winnerSide", nul(winner(m))).put("closesAt", closes))
            }
        }
        val week = JSONObject().put("weekDate", b.getString("weekDate")).put("platform", b.getString("platform"))
            .put("state", b.getString("state")).put("activeRound", nul(ROUNDS.getOrNull(act)))
            .put("winnerItemId", nul(if (act == 3) winningItem(7) else null))
        val out = JSONObject().put("week", week).put("matches", matches)
        if (user == null) return out
        val id = user.getString("id")
        val preds = b.getJSONObject("predictions").optJSONObject(id) ?: JSONObject()
        val assigned = JSONObject()
        val predictions = JSONObject()
        val run = JSONObject()
        var correct = 0
        var alive = true
        for ((k, round) in ROUNDS.withIndex()) {
            val side = preds.optString(round).ifEmpty { null }
            side?.let { predictions.put(round, JSONObject().put("side", it)) }
            if (k > act) { run.put(round, "locked"); continue }
            val m = assigned(user, round)
            assigned.put(round, m)
            val status = when {
                !closed(round) -> if (side == null) "open" else "pending"
                side == null -> "missed"
                side == winner(m) -> "correct"
                else -> "wrong"
            }
            if (status == "correct") correct++
            if (status == "missed" || status == "wrong") alive = false
            run.put(round, status)
        }
        val history = user.optJSONArray("battles")?.let { a -> List(a.length()) { a.getBoolean(it) } } ?: emptyList()
        val longest = history.fold(0 to 0) { (n, best), p -> if (p) (n + 1) to maxOf(best, n + 1) else 0 to best }.second
        return out.put("user", JSONObject().put("assigned", assigned).put("predictions", predictions)
            .put("votes", b.getJSONObject("votes").optJSONObject(id) ?: JSONObject())
            .put("perfectRun", run.put("correctSoFar", correct).put("stillAlive", alive))
            .put("streak", JSONObject().put("currentStreak", history.takeLastWhile { it }.size).put("longestStreak", longest)
                .put("totalPerfect", history.count { it })))
    }

    private fun open(round: String) {
        val k = ROUNDS.indexOf(round)
        if (k < 0) fail(400, "No such round")
        if (k < active()) fail(409, "This round has closed")
        if (k > active()) fail(409, "This round isn't open yet")
    }

    fun vote(user: JSONObject, m: Int, side: String) {
        if (side != "left" && side != "right") fail(400, "Pick a side")
        if (m !in 1..7) fail(404, "No such match")
        open(roundOf(m))
        val mine = b.getJSONObject("votes").optJSONObject(user.getString("id")) ?: JSONObject().also { b.getJSONObject("votes").put(user.getString("id"), it) }
        if (mine.has("$m")) fail(409, "You've already voted on this match")
        mine.put("$m", side)
    }

    fun predict(user: JSONObject, round: String, side: String) {
        if (side != "left" && side != "right") fail(400, "Pick a side")
        open(round)
        val p = b.getJSONObject("predictions")
        (p.optJSONObject(user.getString("id")) ?: JSONObject().also { p.put(user.getString("id"), it) }).put(round, side)
    }
}
