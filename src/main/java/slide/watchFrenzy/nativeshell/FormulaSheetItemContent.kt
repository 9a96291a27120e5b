/*
 * Renders one row of the formula picker list and, under it, an optional warning line. Each row
 * shows the key wrapped in braces, its hint, and a preview from passing that braced key, h24 and
 * nowState to studioFormulaSheetEval. Tapping the row runs a FormulaSheetSelect built from the key
 * and valueState. Keys in unsupported also get a warning icon, and tapping it runs a
 * FormulaSheetWarnSelect built from the key and warningState.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FormulaSheetItemContent(
    private val items: List<Pair<String, String>>,
    private val unsupported: Set<String>,
    private val formatLabel: String,
    private val valueState: MutableState<String>,
    private val h24: Boolean,
    private val nowState: MutableState<Long>,
    private val warningState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the enclosing lazy list; an index outside items throws.
        val (key, hint) = items[i]
        // Keyed on key alone, so the handler object survives recompositions and is rebuilt only
        // when this slot shows a different key.
        val onClick = remember(key) { FormulaSheetSelect(key, valueState) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text weights add up to 1.0 (0.34 + 0.4 + 0.26), so they share whatever width the
            // 16dp icon slot and the 10dp gaps leave.
            Text(
                "{${key}}",
                Modifier.weight(0.34f),
                color = addSheetAccent,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(hint, Modifier.weight(0.4f), color = AddSheetMuted, fontSize = 14.sp)
            Text(
                studioFormulaSheetEval(
                    h24 = h24, nowState = nowState, expr = "{${key}}",
                ),
                Modifier.weight(0.26f),
                color = StudioPalette.foreground,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The same-size Spacer in the else branch keeps the text columns lined up whether or
            // not a row has the icon.
            if (key in unsupported) {
                val onIconClick = remember(key) {
                    FormulaSheetWarnSelect(key, warningState)
                }
                Icon(
                    Icons.Default.Warning,
                    contentDescription = "Not supported in $formatLabel",
                    Modifier
                        .size(16.dp)
                        .clickable(onClick = onIconClick),
                    tint = TagWarnAmber,
                )
            } else Spacer(Modifier.size(16.dp))
        }
        // Explanation shown below the row whose warning icon was tapped
        if (key in unsupported && studioFormulaSheetWarning(warningState) == key)
            // Both tests must hold, so a supported key that studioFormulaSheetWarning returns
            // still shows no line.
            Text(
                "Not supported in $formatLabel. Default value will be used.",
                Modifier
                    .fillMaxWidth()
                    .background(TagWarnAmber.copy(alpha = 0.05f))
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                color = TagWarnAmber.copy(alpha = 0.8f),
                fontSize = 13.sp,
            )
    }
}
