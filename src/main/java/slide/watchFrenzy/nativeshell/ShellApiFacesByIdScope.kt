/*
 * Starts one async fetch per id, then awaits them in input order, dropping failures and
 * non-renderable shapes.
 */
package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun shellApiFacesByIdScope(ids: List<String>): List<Face> = coroutineScope {
    ids.map { async { shellApiFacesByIdItem(it) } }.mapNotNull { it.await() }
        .filter { it.shape in RENDERABLE_SHAPES }
}
