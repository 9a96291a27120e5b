/*
 * Handles taps and edits on the publish sheet. The submit handler checks for issues first, then
 * either runs the publish at once or launches the submit coroutine in the given scope. The two
 * listing helpers replace the listing state with an updated copy and give a haptic tick only while
 * not approved.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Publish button handler. Marks the attempt, warns and stops when there are issues, runs the publish
 * directly when [rehearsed] is set, and otherwise starts the submit flow in [scope].
 */
private fun onPublishSheetSubmitClick(
    hasIssues: List<*>,
    haptics: Haptics,
    rehearsed: Boolean,
    scope: CoroutineScope,
    askingApproval: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    progress: PublishProgress,
    bitmap: Bitmap?,
    approved: MutableState<Boolean?>,
    onCapture: (Any?, Any?, Any?, Any?, Any?) -> Any?,
    isCapturing: MutableState<Boolean?>,
    surfaceBackground: MutableState<Boolean?>,
    preRoll: MutableState<Boolean?>,
    trailerFile: String?,
    submitting: MutableState<Boolean>,
    stage: MutableState<String?>,
) {
    // Set before the issues check, so it stays true even when the early return below rejects the
    // click.
    askingApproval.value = true
    // Only emptiness matters here; the list's elements are never read.
    if (hasIssues.isNotEmpty()) {
        haptics.warning()
        return
    }
    haptics.tap()
    // The rehearsed path returns without touching submitting or stage, so neither changes on this
    // branch.
    if (rehearsed) {
        studioPublishSheetRun(keyboard, progress, bitmap, scope, approved, onCapture, isCapturing, surfaceBackground,
            preRoll, haptics, trailerFile)
        return
    }
    // Both are set synchronously before the launch, so the UI already shows submitting with no
    // stage before the coroutine first runs; publishSheetSubmit gets the same two states to
    // update.
    submitting.value = true
    stage.value = null
    scope.launch { publishSheetSubmit(onCapture = onCapture, isCapturing = isCapturing, surfaceBackground = surfaceBackground, preRoll = preRoll, haptics = haptics, stage = stage, submitting = submitting) }
}

/**
 * copy keeps every other listing field; for example, approved=false and auto=true gives one tick
 * and automatic becomes true.
 */
private fun studioPublishSheetTickListing(approved: Boolean, haptics: Haptics, auto: Boolean, listing: MutableState<StudioPublishApi.Listing>,) {
    if (!approved) haptics.tick()
    listing.value = listing.value.copy(automatic = auto)
}

/**
 * Every call assigns a fresh copy, even when the stage text is unchanged.
 */
private fun studioPublishSheetTextListing(approved: Boolean, haptics: Haptics, stage: String, listing: MutableState<StudioPublishApi.Listing>,) {
    if (!approved) haptics.tick()
    listing.value = listing.value.copy(stage = stage)
}
