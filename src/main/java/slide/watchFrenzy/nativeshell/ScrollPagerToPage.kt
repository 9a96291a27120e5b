package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState

/** Scroll the pager to page [i]. */
internal suspend fun scrollPagerToPage(pager: PagerState, i: Int) {
    // Suspends until the animation finishes or the coroutine is cancelled.
    pager.animateScrollToPage(i)
}
