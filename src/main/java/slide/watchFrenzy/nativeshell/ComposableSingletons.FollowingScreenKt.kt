/*
 * Provides the "Following" heading as a shared composable lambda for use as a lazy grid item. It
 * draws bold, centered white text at 24 sp, filling the row width, with 24 dp of top padding. The
 * lambda takes a LazyGridItemScope receiver, so its skip test uses the receiver mask. It runs its
 * text only when the composer decides the group must execute, with paired trace calls around the
 * text while tracing is active.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object `ComposableSingletons$FollowingScreenKt` {
  /**
   * Built once and reused for every grid that places this header. The item scope receiver goes
   * unused.
   */
  internal val `lambda$1658165034`: Function3<LazyGridItemScope,
      Composer?, Int, Unit> =
      composableLambdaInstance(1658165034, false) { `$this$item`: LazyGridItemScope,
          `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C70@3323L232:FollowingScreen.kt#vf6a6n")
    // For example, $changed = 16 masks to 16, which reports no change, so the composer may skip.
    // Any other masked value, such as 17, makes the heading recompose.
    if (`$composer`.shouldExecute((`$changed` and 0b0001_0001) != 0b0001_0000, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1658165034,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FollowingScreenKt.lambda\$1658165034.<anonymous> (FollowingScreen.kt:70)",
        )
      }
      // fillMaxWidth comes before padding, so the text spans the whole item and centering applies
      // across the full width.
      Text(
          text = "Following",
          modifier = Modifier
              .fillMaxWidth()
              .padding(top = 24.dp),
          color = Color.White,
          fontSize = 24.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping closes the group so the grid's composition stays aligned.
      `$composer`.skipToGroupEnd()
    }
  } as Function3<LazyGridItemScope, Composer?, Int, Unit>
}
