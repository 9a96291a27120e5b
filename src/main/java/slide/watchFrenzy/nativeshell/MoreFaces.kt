package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Size of each trending page; a page shorter than this means the list has ended.
 */
private const val TRENDING_PAGE = 30

/** Every face a grid source lists, as the grid screen loads it. */
internal suspend fun sourceFaces(source: GridSource): List<Face> = when (source) {
    is GridSource.Feed -> ShellApi.feed(source.id).second
    is GridSource.Color -> withContext(Dispatchers.IO) { ShellApi.byColor(source.bucket) }
    is GridSource.Fresh -> ShellApi.freshFaces()
    is GridSource.Remixable -> ShellApi.faceList("api/watches?device=wear&shape=R&limit=60&remixable=1&sort=trending")
    is GridSource.Similar -> ShellApi.similar(source.id, 60).first
    is GridSource.Author -> ShellApi.byAuthor(source.userId).second
    is GridSource.Collection -> withContext(Dispatchers.IO) { ShellApi.collectionDetail(source.slug).second }
}

/**
 * The preview pager's next ([forward]) or previous page for [source]: the source's faces past the
 * last (or before the first) one shown, nearest first. Forward, once [source] and the other
 * [usedSources] have nothing left, it goes on with the trending list from [trendingOffset].
 * Faces already in [faces] never come twice.
 */
internal suspend fun moreFaces(
    source: GridSource,
    usedSources: Set<GridSource>,
    faces: MutableState<List<Face>>,
    trendingOffset: MutableState<Int>,
    forward: Boolean,
): List<Face> {
    val shown = faces.value.map { it.id }.toHashSet()
    val sourceIds = HashSet<String>()
    // [source] is tried first, then each other used source once.
    for (s in listOf(source) + (usedSources - source)) {
        // A source that fails to load is skipped rather than ending the search.
        val all = runCatching { sourceFaces(s) }.getOrNull() ?: continue
        val ids = all.map { it.id }
        sourceIds += ids
        val page = if (forward) {
            // If the last shown face is not in this source, indexOf gives -1 and the whole source
            // is offered.
            val last = ids.indexOf(faces.value.lastOrNull()?.id)
            all.drop(last + 1)
        } else {
            val first = ids.indexOf(faces.value.firstOrNull()?.id)
            // Paging back is nearest first: if the first shown face is at index 3, the page is
            // faces 2, 1, 0. An index of 0 or -1 gives nothing.
            if (first <= 0) emptyList() else all.take(first).reversed()
        }.filter { it.id !in shown && ShellApi.renderable(it) }
        // Going back, the first source that loads decides, even when its page is empty; only going
        // forward falls through.
        if (page.isNotEmpty() || !forward) return page
    }
    // Forward only: the sources are used up, so the trending list carries on, without the sources'
    // own faces (paging back may still bring those).
    while (true) {
        val page = ShellApi.faceList("api/watches?device=wear&sort=trending&limit=$TRENDING_PAGE&offset=${trendingOffset.value}")
        // The offset moves on even when every face is filtered out, so the next fetch starts
        // further along.
        trendingOffset.value += TRENDING_PAGE
        val fresh = page.filter { it.id !in shown && it.id !in sourceIds && ShellApi.renderable(it) }
        // A short page ends the loop even when it is empty, so a used-up trending list cannot loop
        // forever.
        if (fresh.isNotEmpty() || page.size < TRENDING_PAGE) return fresh
    }
}
