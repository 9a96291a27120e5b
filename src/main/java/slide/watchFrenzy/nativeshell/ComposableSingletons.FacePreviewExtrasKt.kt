/*
 * Holds three shared content lambdas for the face preview extras: two draw a 14 dp icon tinted
 * white at 60% alpha, and one draws a single-character text at 13 sp. Each is built once as a
 * composable lambda instance, stored on the object and reused by every caller, since none captures
 * any state. Every body follows the same order: record source information, ask the composer
 * whether to run, skip to the group end if not, and otherwise emit its UI between paired trace
 * calls while tracing is active.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object `ComposableSingletons$FacePreviewExtrasKt` {
  /**
   * The key passed here is repeated in the trace call below, so the trace event and this lambda's
   * group carry the same identifier.
   */
  internal val `lambda$-1241691483`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(-1241691483, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C161@8166L95:FacePreviewExtras.kt#vf6a6n")
    // The mask keeps the force bit and the "unchanged" bit. For example, $changed = 2 masks to 2,
    // so no change is reported and the composer may skip; $changed = 3 masks to 3, so the body
    // runs.
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      // Skipping must still close the group the composer opened, or later groups would be out of
      // step.
      `$composer`.skipToGroupEnd()
    } else {
      // Tracing is checked before starting, and checked again before ending. This keeps start and
      // end calls paired.
      if (isTraceInProgress()) {
        traceEventStart(
            -1241691483,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewExtrasKt.lambda\$-1241691483.<anonymous> (FacePreviewExtras.kt:161)",
        )
      }
      // A null content description marks the icon as decorative, so accessibility services pass
      // over it.
      Icon(
          imageVector = SlidersIcon,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = Color.White.copy(alpha = 0.6f),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>

  internal val `lambda$-765604220`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(-765604220, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C286@16304L27:FacePreviewExtras.kt#vf6a6n")
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -765604220,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewExtrasKt.lambda\$-765604220.<anonymous> (FacePreviewExtras.kt:286)",
        )
      }
      Text(text = "\u26bd", fontSize = 13.sp)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>

  internal val `lambda$1772708441`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(1772708441, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C450@27771L95:FacePreviewExtras.kt#vf6a6n")
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            1772708441,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewExtrasKt.lambda\$1772708441.<anonymous> (FacePreviewExtras.kt:450)",
        )
      }
      // Same size and tint as the icon above, so the two sit evenly beside each other.
      Icon(
          imageVector = SpeakerIcon,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = Color.White.copy(alpha = 0.6f),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>
}
