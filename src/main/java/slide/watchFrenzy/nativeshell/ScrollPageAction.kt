package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A 'go to page [i]' action: launch a coroutine that scrolls the pager to [i]. */
private fun scrollPageAction(
    scope: CoroutineScope,
    pager: PagerState,
    i: Int,
): () -> Unit = {
    scope.launch { scrollPagerToPage(pager, i) }
}
