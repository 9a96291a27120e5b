/*
 * Draws a 20dp bell with 10dp padding inside a circular clip, giving a round ripple and a 40dp
 * touch target. A tap pushes the notifications screen onto the given nav.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The header's bell, sized like its search button: a tap pushes the notifications screen. */
@Composable
fun NotificationBell(nav: ShellNav) {
    Icon(
        ShellIcons.bell, "Notifications",
        modifier = Modifier.clip(CircleShape).clickable { nav.push(ShellScreen.Notifications) }.padding(10.dp).size(20.dp),
        tint = Color.White.copy(alpha = 0.7f),
    )
}
