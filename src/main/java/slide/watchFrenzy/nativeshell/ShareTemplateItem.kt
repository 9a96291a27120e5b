/*
 * Draws one template thumbnail in a lazy list tied to a pager. The item whose index equals the
 * pager's current page gets a thick white border, and the others get a faint thin one. A tap
 * passes the index, pager and coroutine scope to shareTemplateClick.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

class ShareTemplateItem(private val items: List<Any?>, private val pager: PagerState,private val coroutineScope: CoroutineScope) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every entry of items must be a ShellApi.ShareTemplate; any other value, including null,
        // makes the cast throw.
        val tpl = items[index] as ShellApi.ShareTemplate
        // Reading currentPage here makes the thumbnail recompose when the page changes, which
        // moves the highlight.
        val currentPage = pager.currentPage
        val active = index == currentPage
        AsyncImage(
            model = ShellApi.shareTemplateThumbUrl(tpl.id),
            contentDescription = null,
            modifier = Modifier
                .size(64.dp).clip(RoundedCornerShape(12.dp))
                .border(
                    if (active) 3.dp else 1.dp,
                    if (active) Color.White else Color.White.copy(0.15f),
                    RoundedCornerShape(12.dp)
                )
                .clickable { shareTemplateClick(coroutineScope, pager, index) },
            contentScale = ContentScale.Crop
        )
    }
}
