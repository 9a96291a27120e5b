package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import lorriza.render.BattleView
import lorriza.render.WMRender

/**
 * A horizontal carousel of 3D watches built from packs: the featured feed first, then one pack per
 * further home row, each a run of 3D-capable faces not shown before. Packs are appended as the
 * pager nears the end; only watches near the current slide are kept built.
 */
object Featured3DFeed {
    var row by mutableStateOf<List<BattleView.Watch?>>(emptyList()); private set
    var current by mutableIntStateOf(0); private set
    var unavailable by mutableStateOf(false); private set

    /** Every 3D face gathered so far across all packs. */
    var faces by mutableStateOf<List<Face>>(emptyList()); private set

    data class Pack(val name: String, val source: GridSource?, val start: Int, val count: Int)

    private val packs = mutableListOf<Pack>()
    private val used = HashSet<String>()                  // row keys already loaded (dedupe)
    private val seen = HashSet<String>()                  // face ids already included (cross-pack dedupe)
    private val stills = HashMap<Int, String>()
    private val fetching = HashSet<Int>()
    private val scope = MainScope()
    private var model: String? = null
    private var context: Context? = null
    private var loading = false
    private var loadingMore = false

    private const val KEEP = 5
    private const val NEAR = 3
    private const val AHEAD = 6     // load the next pack this many slides before the end

    /** The pack that owns [i]. */
    fun pack(i: Int): Pack? = packs.lastOrNull { it.start <= i }
    val pack: Pack? get() = pack(current)

    /** Build the row from the featured feed; marks the feed unavailable when 3D rendering or live faces aren't allowed. */
    suspend fun load(context: Context) {
        // The loading flag stops a second concurrent call while the first is suspended in the feed
        // or model fetch.
        if (faces.isNotEmpty() || loading) return           // only the first load builds the carousel
        loading = true
        try {
            this.context = context.applicationContext
            if (!WMRender.available || !LiveFaces.allowed) { unavailable = true; return }
            if (model == null) model = Battle3DAssets.model(context)
            if (model == null) return
            // The featured feed always comes first; other sources are paged in after it.
            val feed = try {
                Result.success(ShellApi.feed("featured"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            feed.getOrNull()?.let { add(it.first, GridSource.Feed("featured"), it.second) }
            used.add(GridSource.Feed("featured").toString())
            // No usable 3D faces in the featured feed: page in the next source right away.
            if (faces.isEmpty()) loadMore()
        } finally { loading = false }
    }

    /** The pager settled on [i]: refill the window and page in more when near the end. */
    fun move(i: Int) { current = i; fill(); if (faces.size - i <= AHEAD) loadMore() }

    /**
     * Append the next unused home row that has enough usable 3D faces as a new pack; at most one
     * pack per call.
     */
    private fun loadMore() {
        if (loadingMore) return
        loadingMore = true
        try {
            for (r in ShellHomeRows.rows) {
                if (r.wfotw != null) continue
                val key = r.seeAll?.toString() ?: r.title
                if (key in used) continue
                // The featured feed's key is also added to used in load(); this check also covers
                // it if loadMore runs before that.
                if (r.seeAll == GridSource.Feed("featured")) continue // already loaded by load()
                used.add(key)
                if (add(r.title, r.seeAll, r.faces)) break   // first source with usable 3D faces becomes the pack
            }
        } finally { loadingMore = false }
    }

    /** Append a source's 3D-usable, not-yet-seen faces as a pack; false if fewer than NEAR remain. */
    private fun add(title: String, source: GridSource?, list: List<Face>): Boolean {
        val take = list.filter { it.fits3D() && it.id !in seen }
        // A pack needs at least NEAR faces; a smaller run is rejected without marking its faces
        // seen, so they stay eligible for later packs.
        if (take.size < NEAR) return false
        seen += take.map { it.id }
        packs += Pack(title, source, faces.size, take.size)
        // Starting on index 2 lets the first slides show neighbours on both sides; an empty faces
        // list means this is the first pack added.
        if (faces.isEmpty()) current = 2                     // start on the third face on first load
        faces = faces + take
        row = row + List(take.size) { null }
        fill()
        return true
    }

    /** Build watches near [current], rebuild them once their still arrives, and drop those beyond KEEP. */
    private fun fill() {
        val model = model ?: return
        val next = row.toMutableList()
        next.indices.forEach { i ->
            val d = kotlin.math.abs(i - current)
            when {
                // Slides within NEAR are always built; those between NEAR and KEEP are kept only
                // if already built, so small pager moves don't rebuild them.
                d <= NEAR || (d <= KEEP && next[i] != null) -> {
                    val have = stills[i]
                    // Without a still yet, the watch is built with an empty still and rebuilt once
                    // stills[i] is set.
                    if (next[i] == null) next[i] = watch(i, model, have ?: "")
                    else if (have != null && next[i]?.facePath != have) next[i] = watch(i, model, have)   // still arrived
                    if (have == null) fetchStill(i)
                }
                d > KEEP -> next[i] = null   // drop beyond the window
            }
        }
        // Assigning only on change avoids triggering recomposition when nothing was built or
        // dropped.
        if (next != row) row = next
    }

    /** Fetch the still for face [i] once, and refill the row when it arrives for the same face. */
    private fun fetchStill(i: Int) {
        val ctx = context ?: return
        if (!fetching.add(i)) return
        val faceId = faces[i].id
        scope.launch {
            val path = Battle3DAssets.face(ctx, faceId)
            // Removed before the check so a failed fetch (null path) can be retried on a later
            // fill.
            fetching.remove(i)
            // Indices are checked against the face id so a still that arrives after the faces list
            // changed is not stored under the wrong slide.
            if (path == null || faces.getOrNull(i)?.id != faceId) return@launch
            stills[i] = path
            fill()
        }
    }

    private fun watch(i: Int, model: String, still: String): BattleView.Watch {
        val f = faces[i]
        return BattleView.Watch(model, false, still, f.shape, strap(i))
    }

    /** Cached strap per face: the first is picked on its own, each later one follows the previous face's strap. */
    private val straps = HashMap<String, Int>()
    private fun strap(i: Int): Int = straps[faces[i].id] ?: run {
        val f = faces[i]
        val strap = if (i == 0) WMRender.nativeBattleStrap(f.id, f.dominantColor ?: "", "", "", 0)
        else WMRender.nativeBattleStrap(faces[i - 1].id, "%06X".format(strap(i - 1) and 0xFFFFFF),
            f.id, f.dominantColor ?: "", 1)
        straps[f.id] = strap
        strap
    }
}
