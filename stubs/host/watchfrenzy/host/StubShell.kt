// The backend replacement's endpoints for the shell client's own calls (ShellApi: feeds, the like
// toggle, counters, partners, Google sign-in, today's free face), the weather host's forecast and
// sunrise, and files on the outside hosts the app names, which HostNet sends here as /cdn/<host>/<path>.
// Not the app's code.
package watchfrenzy.host

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import watchfrenzy.host.Data.faceArray
import watchfrenzy.host.Data.faceJson
import watchfrenzy.host.Data.shown

/**
 * Answers every route from the shared in-memory Data, so one call's changes show up in later ones:
 * a like toggles the face id in the signed-in user's likes, and a sync event adds one to the
 * face's installs and week counts, which the feeds sort by. Feeds cut their list to the limit
 * query, 60 by default. The free face is taken from the shown free faces sorted by id, indexed by
 * the UTC day of year modulo their count: with 3 faces, day 40 picks the second. Weather routes
 * need lat and lon and use the seeded place nearest by squared degree difference.
 */
internal object Shell {
    val all = listOf(
        Route("GET", "/api/feed/{id}") { r -> feed(r, r.param(0)) },
        Route("POST", "/api/like") { r ->
            val id = r.json.optString("item_id")
            Data.face(id) ?: fail(404, "No such face")
            val liked = id !in r.me().strs("likes")
            r.me().mark("likes", id, liked)
            json(JSONObject().put("liked", liked).put("like_count", Data.likeCount(id)))
        },
        // A face sent to a watch counts as an install of it.
        Route("POST", "/api/events") { r ->
            val f = Data.face(r.json.optString("item_id")) ?: fail(404, "No such face")
            if (r.json.optString("event") == "sync") {
                f.put("installs", f.getInt("installs") + 1).put("week", f.getInt("week") + 1)
                r.user?.let { u -> u.getJSONArray("installs").put(JSONArray().put(f.getString("id")).put(Data.today())) }
            }
            ok()
        },
        Route("POST", "/api/ad-gate") { r ->
            Data.face(r.json.optString("item_id")) ?: fail(404, "No such face")
            Data.adGate.add(JSONObject().put("item_id", r.json.optString("item_id")).put("stage", r.json.optString("stage")).put("at", Data.now()))
            ok()
        },
        Route("GET", "/api/partners") { _ ->
            json(JSONObject().put("partnerIds", JSONArray(Data.users.filter { it.optBoolean("partner") }.map { it.getString("id") })))
        },
        // The sign-in service is a stand-in: its account's email names the user, made on first sign-in.
        Route("POST", "/api/auth/google") { r ->
            val email = r.json.optString("email").trim()
            if (r.json.optString("idToken").isBlank() || email.isEmpty()) fail(401, "Google sign-in failed")
            Data.byEmail(email)?.let { Routes.signedIn(it) } ?: Routes.signUp(JSONObject().put("email", email)
                .put("username", freeName(r.json.optString("name").ifBlank { email.substringBefore('@') }))
                .put("password", Data.newId(16)))
        },
        // One free face a day, in turn.
        Route("GET", "/api/free-today") { _ ->
            val free = shown().filter { it.getBoolean("free") }.sortedBy { it.getString("id") }
            if (free.isEmpty()) fail(404, "No free face today")
            json(JSONObject().put("watch", faceJson(free[LocalDate.now(ZoneOffset.UTC).dayOfYear % free.size])))
        },
        Route("GET", "/weatherapi/locationforecast/2.0/compact") { r -> forecast(place(r)) },
        Route("GET", "/weatherapi/sunrise/3.0/sun") { r ->
            val p = place(r)
            val day = r.q["date"] ?: Data.today()
            fun at(hm: String) = "${day}T$hm:00${p.getString("zone")}"
            json(JSONObject().put("properties", JSONObject()
                .put("sunrise", JSONObject().put("time", at(p.getString("sunrise"))))
                .put("sunset", JSONObject().put("time", at(p.getString("sunset"))))))
        },
        Route("GET", "/cdn/{host}/{*}") { r -> cdn(r.param(0), "/" + r.param(1)) },
    )

    private fun freeName(base: String): String {
        val name = base.replace(Regex("[^A-Za-z0-9._]"), "").take(24).padEnd(3, '_')
        return generateSequence(name) { "$name${Data.newId(3)}" }.first { Data.byName(it) == null }
    }

    /** A named feed of faces; personal ones need a signed-in user, unknown ones are 404. */
    private fun feed(r: Req, id: String): Resp {
        val faces = shown()
        val me = r.user
        val (title, list) = when (id) {
            "featured" -> "Featured" to faces.sortedWith(compareByDescending<JSONObject> { it.optString("wfotw") }.thenByDescending { it.getInt("installs") })
            "top-converters" -> "Top converters" to faces.sortedByDescending { it.getInt("installs") }
            "trending" -> "Trending this week" to faces.sortedByDescending { it.getInt("week") - it.getInt("prev") }
            "popular-week" -> "Popular this week" to faces.sortedByDescending { it.getInt("week") }
            "new", "new-releases" -> "New releases" to faces.sortedByDescending { it.getString("created") }
            "staff-picks" -> "Staff picks" to faces.filter { it.optBoolean("remix", true) }.sortedByDescending { it.getInt("shares") }
            "free" -> "Free faces" to faces.filter { it.getBoolean("free") }.sortedByDescending { it.getInt("installs") }
            "following" -> (me ?: fail(404, "No such feed")).strs("following").let { f ->
                "From designers you follow" to faces.filter { it.getString("author") in f }.sortedByDescending { it.getString("created") }
            }
            // Faces sharing the tags of the ones the user liked, not yet liked.
            "recommended", "because" -> {
                val likes = (me ?: fail(404, "No such feed")).strs("likes").mapNotNull { Data.face(it) }
                if (likes.isEmpty()) fail(404, "No such feed")
                val basis = if (id == "because") listOf(likes.last()) else likes
                val tags = basis.flatMap { it.optString("tags").split(',') }.filter { it.isNotBlank() }.toSet()
                val title = if (id == "because") "Because you liked ${basis[0].getString("title")}" else "Recommended for you"
                title to faces.filter { f -> f.getString("id") !in me.strs("likes") && f.optString("tags").split(',').any { it in tags } }
            }
            else -> fail(404, "No such feed")
        }
        return json(JSONObject().put("id", id).put("title", title).put("watches", faceArray(list.take(r.int("limit", 60)))))
    }

    private fun place(r: Req): JSONObject {
        val lat = r.q["lat"]?.toDoubleOrNull() ?: fail(400, "lat and lon are required")
        val lon = r.q["lon"]?.toDoubleOrNull() ?: fail(400, "lat and lon are required")
        return Data.list("places").minBy { Math.pow(it.getDouble("lat") - lat, 2.0) + Math.pow(it.getDouble("lon") - lon, 2.0) }
    }

    /** The next 24 hours at the place: its temperature swinging between the day's low and high. */
    private fun forecast(p: JSONObject): Resp {
        val start = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val lo = p.getDouble("tempMin")
        val hi = p.getDouble("tempMax")
        // Unlike the real forecast service, this computes each hour rather than forecasting it,
        // easing from the seeded low to the high and back: low 10 and high 20 give 10 at hour 0,
        // 15 at hour 6 and 20 at hour 12.
        val series = JSONArray((0 until 24).map { h ->
            val t = lo + (hi - lo) * (1 - Math.cos(Math.PI * 2 * h / 24)) / 2
            JSONObject().put("time", start.plus(h.toLong(), ChronoUnit.HOURS).toString()).put("data", JSONObject()
                .put("instant", JSONObject().put("details", JSONObject().put("air_temperature", Math.round(t * 10) / 10.0)
                    .put("wind_speed", p.get("wind")).put("relative_humidity", p.get("humidity"))))
                .put("next_1_hours", JSONObject().put("summary", JSONObject().put("symbol_code", p.getString("symbol")))
                    .put("details", JSONObject().put("precipitation_amount", p.getDouble("precip") / 24))))
        })
        return json(JSONObject().put("type", "Feature").put("properties", JSONObject().put("timeseries", series)))
    }

    /** A file on an outside host: a face's .watch package, else an image placeholder. */
    private fun cdn(host: String, path: String): Resp {
        Regex("""/watches/(.+)\.watch""").matchEntire(path)?.let { m ->
            return Resp(200, "application/octet-stream", Data.watchPackage(Data.face(m.groupValues[1]) ?: fail(404, "No such face")))
        }
        Data.files[path]?.let { return Resp(200, it.first, it.second) }
        return StubServer.image(path)
    }
}
