package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A material3 dropdown menu in the shell's dark look: a dark rounded panel with light items. */
@Composable
fun ShellDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = Color(0xFF1F1F1F),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Menu items take their text and icon colours from the scheme, so the menu gets a dark one.
    MaterialTheme(colorScheme = darkColorScheme(onSurface = Color.White, onSurfaceVariant = Color.White.copy(alpha = 0.8f))) {
        // Shape, border and container are set here and override the theme; only text and icon
        // colours come from the scheme above. The 10% white border marks the panel edge against
        // dark screens.
        DropdownMenu(
            expanded, onDismissRequest, modifier,
            shape = RoundedCornerShape(14.dp),
            containerColor = containerColor,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
            content = content,
        )
    }
}
