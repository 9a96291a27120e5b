/*
 * Builds one row of the shell's dropdown menus from a label and an icon, with a single tint shared
 * by both: the red destructive colour or the studio foreground.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** One row of a [ShellDropdownMenu]: icon and label, both in red when [isDestructive]. */
@Composable
fun ShellMenuItem(text: String, icon: ImageVector, isDestructive: Boolean = false, onClick: () -> Unit) {
    val tint = if (isDestructive) Color(0xFFF87171) else StudioPalette.foreground
    // DropdownMenuItem supplies the row's click handling and padding; the icon is fixed at 20dp
    // and has no content description.
    DropdownMenuItem(
        text = { Text(text, color = tint) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp)) },
    )
}
