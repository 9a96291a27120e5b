package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableState

// Infinite scroll: fetch the source's next page and append it.
internal suspend fun loadMoreFacesAndAppend(source: GridSource, usedSources: Set<GridSource>, faces: MutableState<List<Face>>, trendingOffset: MutableState<Int>, loadingMore: MutableState<Boolean>) {
    // The finally clears loadingMore even when the fetch throws or is cancelled, so a later scroll
    // can retry.
    try {
        val more = moreFaces(source, usedSources, faces, trendingOffset, true)
        // An empty page leaves the list untouched, avoiding a needless recomposition.
        if (more.isNotEmpty()) faces.value = faces.value + more
    } finally { loadingMore.value = false }
}
