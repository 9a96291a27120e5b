/*
 * Draws the search-preview row at a given lazy-list index. The row gets an open action that sends
 * that preview's face to openFace and updates the query and editing states.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

private class PreviewItem(
    private val items: List<SearchPreview>,
    private val keyboard: SoftwareKeyboardController?,
    private val nav: ShellNav,
    private val queryState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val preview = items[index]
        PreviewRow(
            preview = preview,
            onOpen = remember(keyboard, nav, preview) {
                PreviewOpen(
                    preview = preview,
                    keyboard = keyboard,
                    nav = nav,
                    queryState = queryState,
                    editingState = editingState,
                )
            },
        )
    }
}
