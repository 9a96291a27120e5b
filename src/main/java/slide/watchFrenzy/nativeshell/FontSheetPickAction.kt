/*
 * Click handler that forwards one font pick to pickFont, with the name prefixed by "bm:". For
 * example, "Roboto" is passed on as "bm:Roboto", the same form the row compares against to draw
 * its check mark.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class FontSheetPickAction(
    private val fontName: String,
    private val context: Context,
    private val dir: File,
    private val onPick: (String?) -> Unit,
    private val chosen: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pickFont(context, dir, onPick, chosen, "bm:" + fontName)
    }
}
