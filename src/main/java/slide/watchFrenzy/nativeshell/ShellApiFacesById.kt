package slide.watchFrenzy.nativeshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch faces by id via `GET /api/watch/[id]`, one request per id run concurrently.
 * Per-id failures are skipped and non-renderable shapes are dropped.
 */
internal suspend fun ShellApi.facesById(ids: List<String>): List<Face> =
    withContext(Dispatchers.IO) { shellApiFacesByIdScope(ids) }
