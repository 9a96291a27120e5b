/*
 * Renders one row of a lazy font list: a remote preview image for the font name at the given
 * index, plus a check mark when that font is the current choice. Tapping the row runs a
 * FontSheetPickAction, which passes the name with a "bm:" prefix to pickFont, along with the
 * context, directory, callback and shared chosen state. The same prefix is added before comparing
 * against fontSheetChosen(chosen), so the check mark only shows when the stored choice is in
 * prefixed form.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

internal class FontSheetItemsContent(
    private val items: List<String>,
    private val context: Context,
    private val dir: File,
    private val onPick: (String?) -> Unit,
    private val chosen: MutableState<String?>
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val fontName = items[index]
        // The action is rebuilt only when context, dir, onPick or fontName changes, so a
        // recomposition that keeps all four gives clickable the same instance. chosen is not a
        // key, so the action keeps the state object it was first built with.
        val onClick = remember(context, dir, onPick, fontName) {
            FontSheetPickAction(fontName, context, dir, onPick, chosen)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = 46.dp, top = 9.dp, end = 20.dp, bottom = 9.dp)
        ) {
            // The URL is the raw font name between a fixed path and ".webp", with no escaping.
            // weight(1f) gives the image all width the check icon leaves free, which pushes the
            // icon to the row's end.
            AsyncImage(
                model = "https://cdn.fontsheet.example/fonts_bm/previews/" + fontName + ".webp",
                contentDescription = fontName,
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit
            )
            // Example: fontName "Roboto" shows the check only when fontSheetChosen(chosen) returns
            // "bm:Roboto"; a plain "Roboto" does not match.
            if ("bm:" + fontName == fontSheetChosen(chosen)) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = StudioPalette.accent
                )
            }
        }
    }
}
