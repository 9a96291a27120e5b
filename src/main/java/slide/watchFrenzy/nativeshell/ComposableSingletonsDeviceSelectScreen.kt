/*
 * Holds two composable grid-item bodies as vals on an object, so each lambda is built once and
 * then reused. Both are a horizontally centered column with a dimmed white caption above a
 * SupportLink, and they differ only in spacing, wording, alpha and link colour.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared grid items for the device list: empty-result notice and footer support link.
object ComposableSingletonsDeviceSelectScreen {
  /**
   * Adds 48dp above the block. The caption is half-alpha white and centered so wrapped lines stay
   * aligned, and the blue-tinted link sits 8dp below it.
   */
  internal val lambda1: @Composable LazyGridItemScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(top = 48.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "No matching devices found",
        color = Color.White.copy(alpha = 0.5f),
        textAlign = TextAlign.Center,
      )
      SupportLink(
        title = "Request support for your device",
        color = Color(0xff60a5fa),
        modifier = Modifier.padding(top = 8.dp),
      )
    }
  }

  /**
   * Padding comes before navigationBarsPadding, so the navigation bar inset is added inside the
   * 36dp and 16dp spacing and keeps the link clear of the bar.
   */
  internal val lambda2: @Composable LazyGridItemScope.() -> Unit = {
    Column(
      modifier = Modifier
        .padding(top = 36.dp, bottom = 16.dp)
        .navigationBarsPadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "Can't find your watch?",
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 14.sp,
      )
      SupportLink(
        title = "Request support",
        color = Color(0xffc084fc),
        modifier = Modifier.padding(top = 2.dp),
      )
    }
  }
}
