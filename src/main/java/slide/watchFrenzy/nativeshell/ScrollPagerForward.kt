/*
 * Suspends while animating the pager to the page after the current one.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState

/** Scroll one page forward */
private suspend fun scrollPagerForward(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
