/*
 * Renders the nested list's row at an index. It hands the font name at that index to fontRow,
 * together with the shared context, directory, pick callback and chosen state. The trailing 34 is
 * passed to fontRow unchanged.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class FontSheetNestedContent(
    private val items: List<String>,
    private val context: Context,
    private val dir: File,
    private val onPick: (String?) -> Unit,
    private val chosen: MutableState<String?>
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        fontRow(context, dir, onPick, chosen, items[index], 34)
    }
}
