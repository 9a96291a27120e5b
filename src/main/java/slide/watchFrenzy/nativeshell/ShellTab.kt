/*
 * Holds one tab's label and icon, and whether a badge shows.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.ui.graphics.vector.ImageVector

data class ShellTab(
    val label: String,
    val icon: ImageVector,
    val badge: Boolean = false
)
