package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException

suspend fun loadFaceDetail(
    face: Face,
    detailCache: SnapshotStateMap<String, FaceDetail>,
) {
    // A failed detail fetch leaves the cache untouched, so the exception is swallowed.
    val detail =
        try {
            ShellApi.detail(face.id)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine still stops it, rather than being swallowed as
            // a failed fetch.
            throw e
        } catch (_: Exception) {
            null
        }
    detail?.let { detailCache[face.id] = it }
}
