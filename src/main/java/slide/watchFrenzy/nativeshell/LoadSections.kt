/*
 * Fetches personal and regular sections concurrently on the IO dispatcher and returns both lists
 * as a pair.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadSections(): Pair<
    List<Pair<String, Pair<String, List<Face>>>>,
    List<Pair<String, Pair<String, List<Face>>>>,
> {
    val personal = PERSONAL_SECTIONS.map { async(Dispatchers.IO) { fetchPersonalSection(it) } }
    val sections = SECTIONS.map { async(Dispatchers.IO) { fetchSection(it) } }
    // Missing personal feeds are dropped; results keep the order of the id lists.
    return personal.awaitAll().filterNotNull() to sections.awaitAll()
}
