package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

// Prepend an older page once the pager has stopped scrolling, then keep the
// pager on the current face while the list shifts (shifting is true meanwhile).
internal suspend fun loadBackFaces(pager: PagerState, source: GridSource, usedSources: Set<GridSource>, faces: MutableState<List<Face>>, trendingOffset: MutableState<Int>, shifting: MutableState<Boolean>, faceId: MutableState<String>, loadingBack: MutableState<Boolean>) {
    // The finally resets both flags on failure or cancellation, so shifting never stays stuck
    // true.
    try {
        val recent = moreFaces(source, usedSources, faces, trendingOffset, false).reversed()
        if (recent.isNotEmpty()) {
            // Waits for scrolling to stop, since prepending mid-fling would jump the visible page.
            snapshotFlow { pager.isScrollInProgress }.first { !it }
            shifting.value = true
            faces.value = recent + faces.value
            // Re-pin the pager to the current face's new index.
            val anchor = faces.value.indexOfFirst { it.id == faceId.value }
            // If the current face is no longer found, indexOfFirst gives -1, which is clamped to
            // the first page.
            pager.scrollToPage(anchor.coerceAtLeast(0))
            shifting.value = false
        }
    } finally { loadingBack.value = false; shifting.value = false }
}
