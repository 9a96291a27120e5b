/*
 * Holds ready-made composable content for the studio screen as fixed values, so each piece is
 * built once and reused rather than recreated as a new lambda. It holds dialog titles, button
 * labels, icon-and-label pairs for action buttons, a centered loading spinner and two background
 * glows. The object has no state or call order; callers read these values and pass them into
 * content slots. The glows shift vertically by a quarter of the available height, so a 800dp-tall
 * box moves them 200dp.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every member is an immutable val, so the same instance comes back on every read, and passing it
 * as content does not count as a changed argument.
 */
internal object `ComposableSingletons$StudioScreenKt` {
  internal val `lambda$368566304`: @Composable RowScope.() -> Unit = { Text(text = "Restore") }

  /**
   * Shares its color literal with the Delete label and the delete icon below, so changing one of
   * them alone makes these destructive choices look different from each other.
   */
  internal val `lambda$_1400905310`: @Composable RowScope.() -> Unit = { Text(text = "Discard", color = Color(0xFFF87171)) }

  internal val `lambda$_1514360345`: @Composable () -> Unit = { Text(text = "Restore your unsaved design?") }

  // Two soft radial glows placed behind the studio content
  internal val `lambda$113537900`: @Composable BoxWithConstraintsScope.() -> Unit = {
    Box(modifier = Modifier.offset(x = -128.dp, y = maxHeight * 0.25f).size(size = 384.dp).background(Brush.radialGradient(listOf(Color(0x339333EA), Color.Transparent))))
    Box(modifier = Modifier.align(alignment = Alignment.BottomEnd).offset(x = 128.dp, y = -maxHeight * 0.25f).size(size = 384.dp).background(Brush.radialGradient(listOf(Color(0x332563EB), Color.Transparent))))
  }

  /**
   * Meant as a lazy grid item; fillMaxWidth plus 48dp padding gives the spinner a roomy, centered
   * cell rather than a tight one.
   */
  internal val `lambda$71997284`: @Composable LazyGridItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(all = 48.dp), contentAlignment = Alignment.Center) {
      ShellSpinner(color = ShellAccent)
    }
  }

  /**
   * This value and the other "OK" label further down are separate instances, so editing one leaves
   * the other unchanged.
   */
  internal val `lambda$_1029461808`: @Composable RowScope.() -> Unit = { Text(text = "OK") }

  internal val `lambda$_223865493`: @Composable RowScope.() -> Unit = { Text(text = "Delete", color = Color(0xFFF87171)) }

  internal val `lambda$_1948473815`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val `lambda$_1177201788`: @Composable () -> Unit = { Text(text = "Delete Watch Face?") }

  /**
   * Draws nothing, so any slot given this value stays empty while still receiving the content it
   * needs.
   */
  internal val `lambda$1075755734`: @Composable () -> Unit = { }

  internal val `lambda$_1907007506`: @Composable () -> Unit = { }

  internal val `lambda$935852732`: @Composable () -> Unit = { Text(text = "Always") }

  internal val `lambda$2047750419`: @Composable RowScope.() -> Unit = { Text(text = "OK") }

  internal val `lambda$544109978`: @Composable () -> Unit = { Text(text = "Can't use that sound") }

  internal val `lambda$250346576`: @Composable () -> Unit = { }

  internal val `lambda$_1364000404`: @Composable () -> Unit = { Text(text = "Speak text…") }

  internal val `lambda$_438062493`: @Composable () -> Unit = { Text(text = "Audio file…") }

  internal val `lambda$_611663209`: @Composable () -> Unit = { Text(text = "From the date") }

  internal val `lambda$_406712832`: @Composable () -> Unit = { Text(text = "Publish", color = Color.White) }

  /**
   * contentDescription is null, so accessibility services skip this icon and rely on the white
   * label next to it for meaning; the same holds for the other icons here.
   */
  internal val `lambda$533636061`: @Composable () -> Unit = { Icon(imageVector = ShellIcons.Send, contentDescription = null, tint = Color.White) }

  internal val `lambda$222070185`: @Composable () -> Unit = { Text(text = "Send to watch", color = Color.White) }

  internal val `lambda$1954224198`: @Composable () -> Unit = { Icon(imageVector = ShellIcons.Watch, contentDescription = null, tint = Color.White) }

  internal val `lambda$182100872`: @Composable () -> Unit = { Text(text = "Share", color = Color.White) }

  internal val `lambda$1914254885`: @Composable () -> Unit = { Icon(imageVector = ShellIcons.Share, contentDescription = null, tint = Color.White) }

  internal val `lambda$142131559`: @Composable () -> Unit = { Text(text = "Export", color = Color.White) }

  internal val `lambda$1874285572`: @Composable () -> Unit = { Icon(imageVector = ShellIcons.Download, contentDescription = null, tint = Color.White) }

  internal val `lambda$828011790`: @Composable RowScope.() -> Unit = { Text(text = "Save") }

  internal val `lambda$652889488`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val `lambda$1641818865`: @Composable RowScope.() -> Unit = { Text(text = "Add") }

  internal val `lambda$1372653487`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val `lambda$_2100989174`: @Composable () -> Unit = { Text(text = "Paste Themes") }

  /**
   * Uses the same StudioPalette.foreground tint as the copy icon below, so the text and its icon
   * keep one color.
   */
  internal val `lambda$_445963791`: @Composable () -> Unit = { Text(text = "Duplicate", color = StudioPalette.foreground) }

  internal val `lambda$_1661827122`: @Composable () -> Unit = { Icon(imageVector = ShellIcons.Copy, contentDescription = null, tint = StudioPalette.foreground) }

  /**
   * Unlike the other icons, this one comes from the material Icons set rather than ShellIcons.
   */
  internal val `lambda$1284410423`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Delete, contentDescription = null, tint = Color(0xFFF87171)) }
}
