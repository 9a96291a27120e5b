/*
 * Supplies the fixed pieces of the face preview screen as shared composable lambdas: a back-arrow
 * icon (defined twice with identical content), a delete-dialog title, and "Delete" and "Cancel"
 * labels. The labels take a RowScope receiver in addition to the composer and change flags, so
 * their skip test masks a different set of bits. Each lambda is created once and reused, because
 * none captures state. Every body runs only when the composer says so, and its UI call always sits
 * between a trace start and end that are emitted only while tracing is active.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

public object `ComposableSingletons$FacePreviewScreenKt` {
  /**
   * Composer-only lambda. The back arrow is the first of two identical definitions in this object.
   */
  internal val `lambda$17831695`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(17831695, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C728@45295L109:FacePreviewScreen.kt#vf6a6n")
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            17831695,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewScreenKt.lambda\$17831695.<anonymous> (FacePreviewScreen.kt:728)",
        )
      }
      // Unlike the decorative icons elsewhere, this one has a description, so screen readers
      // announce it as "Back".
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          tint = Color.White.copy(alpha = 0.8f),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>

  /**
   * Takes a RowScope receiver, so it can be placed as the content of a row-based button. The
   * receiver itself goes unused.
   */
  internal val `lambda$948463800`: Function3<RowScope, Composer?, Int,
      Unit> =
      composableLambdaInstance(948463800, false) { `$this$TextButton`: RowScope,
          `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C859@54197L41:FacePreviewScreen.kt#vf6a6n")
    // With a receiver, the mask 0b0001_0001 keeps the force bit plus one flag bit. For example,
    // $changed = 16 masks to 16, so no change is reported and a skip is allowed; $changed = 17 or
    // 0 gives a different value, so the body runs.
    if (`$composer`.shouldExecute((`$changed` and 0b0001_0001) != 0b0001_0000, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            948463800,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewScreenKt.lambda\$948463800.<anonymous> (FacePreviewScreen.kt:859)",
        )
      }
      // The fixed ARGB color sets this label apart from the plain Cancel label beside it.
      Text(text = "Delete", color = Color(0xFFF87171))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // The branches are in the opposite order from the composer-only lambdas, but the rule is the
      // same: skipping still closes the group.
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer?, Int, Unit>

  /**
   * Same shape and skip rule as the Delete label above, differing only in its text and in having
   * no custom color.
   */
  internal val `lambda$-2050048582`: Function3<RowScope, Composer?, Int,
      Unit> =
      composableLambdaInstance(-2050048582, false) { `$this$TextButton`: RowScope,
          `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C860@54350L14:FacePreviewScreen.kt#vf6a6n")
    if (`$composer`.shouldExecute((`$changed` and 0b0001_0001) != 0b0001_0000, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2050048582,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewScreenKt.lambda\$-2050048582.<anonymous> (FacePreviewScreen.kt:860)",
        )
      }
      Text(text = "Cancel")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer?, Int, Unit>

  /**
   * Title content for the delete dialog. It uses the composer-only skip test, not the receiver
   * mask.
   */
  internal val `lambda$223952575`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(223952575, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C849@53495L26:FacePreviewScreen.kt#vf6a6n")
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            223952575,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewScreenKt.lambda\$223952575.<anonymous> (FacePreviewScreen.kt:849)",
        )
      }
      Text(text = "Delete Watch Face?")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>

  /**
   * Same content as the first back-arrow lambda. Changes to one are not carried over to the other.
   */
  internal val `lambda$1476167269`: Function2<Composer?, Int, Unit> =
      composableLambdaInstance(1476167269, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C919@57417L109:FacePreviewScreen.kt#vf6a6n")
    if (!`$composer`.shouldExecute((`$changed` and 0b0011) != 0b0010, `$changed` and 1)) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            1476167269,
            `$changed`,
            -1,
            "slide.watchFrenzy.nativeshell.ComposableSingletons\$FacePreviewScreenKt.lambda\$1476167269.<anonymous> (FacePreviewScreen.kt:919)",
        )
      }
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back",
          tint = Color.White.copy(alpha = 0.8f),
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function2<Composer?, Int, Unit>
}
