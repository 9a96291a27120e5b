package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Publish sheet: watch name, listing details (description, tags, share template),
 * terms acceptance and a validation error list shown after a publish attempt.
 */
@Composable
fun StudioPublishSheet(
    initialName: String,
    publishedId: String?,
    onDismiss: () -> Unit,
    editOnly: Boolean = false,
    component: Boolean = false,
    /** Device profile id used to load the share-card templates. */
    device: String = "wear",
    /** Snapshot of the watch. */
    preview: android.graphics.Bitmap? = null,
    /** Initial remix setting. */
    remix: Boolean = true,
    /** Callbacks for the success sheet, hoisted to the host. */
    onView: ((String) -> Unit)? = null,
    onShare: ((String) -> Unit)? = null,
    /** Listing the sheet starts from. */
    initialListing: StudioPublishApi.Listing = StudioPublishApi.Listing(),
    /** The publish step, run with the progress tracker, the name, the
     * listing and the access flag. */
    onPublish: suspend (
        progress: PublishProgress,
        name: String,
        listing: StudioPublishApi.Listing,
        access: Boolean
    ) -> Unit
) {
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Any name starting with "untitled" in any case opens as empty, so the user has to type a real
    // name. This is wider than the validation rule: "Untitledness" is cleared here even though it
    // would pass validation.
    val nameState = remember { mutableStateOf(if (initialName.trim().startsWith("untitled", true)) "" else initialName) }
    var name by nameState
    // Listing fields, prefilled from initialListing and updated by the fetch below.
    val listingState = remember { mutableStateOf(initialListing) }
    var listing by listingState
    // Access flag; false until studioAccess resolves below.
    val setAccessState = remember { mutableStateOf(false) }
    var setAccess by setAccessState
    val termsAcceptedState = remember { mutableStateOf(false) }
    val triedState = remember { mutableStateOf(false) }
    val pendingErrorState = remember { mutableStateOf<String?>(null) }
    val showErrorsState = remember { mutableStateOf(false) }
    var termsAccepted by termsAcceptedState
    var showErrors by showErrorsState
    // Share-image (OG) template picker is offered only on a full publish.
    val showShare = !editOnly && !component
    val shareTemplatesState = remember { mutableStateOf<List<StudioPublishApi.ShareTemplate>>(emptyList()) }
    var shareTemplates by shareTemplatesState

    LaunchedEffect(Unit) { setAccess = StudioPublishApi.studioAccess() }

    // Prefill from the published watch's listing, keeping the local description/tags
    // where the fetched ones are blank. Then load the share templates and, for a
    // watch without a fetched listing and no template picked, default to the first one.
    LaunchedEffect(Unit) {
        // A listing is fetched only for an already published watch. Without publishedId, fetched
        // stays null and the initial listing is kept.
        val fetched = publishedId?.let { StudioPublishApi.listing(it) }
        fetched?.let {
            listing = it.copy(
                description = it.description.ifBlank { listing.description },
                tags = it.tags.ifBlank { listing.tags }
            )
        }
        if (showShare) {
            shareTemplates = StudioPublishApi.shareTemplates(device)
            // A fetched listing counts as the user's choice even when its ogTemplateId is null, so
            // the first template is never forced onto a published watch.
            if (fetched == null && listing.ogTemplateId == null) {
                shareTemplates.firstOrNull()?.let { listing = listing.copy(ogTemplateId = it.id) }
            }
        }
    }

    // ── Validation ──────────────────────────────────────────────────────────
    val errors: List<String> = if (component) {
        // A component needs only a non-blank name. Description, tags and terms are not checked.
        buildList {
            if (name.isBlank()) add("Add a name")
        }
    } else buildList {
        // The length is measured after trimming, so "  ab  " counts as 2 and fails.
        if (name.trim().length < 5) add("Watch name must be at least 5 characters")
        // Reject "Untitled" on its own or followed by a character that is not a letter or digit.
        if (name.trim().startsWith("untitled", true)) {
            // The character right after the prefix decides the case. "Untitled" gives null and
            // "Untitled 2" gives a space, so both are rejected, while "Untitledness" gives 'n' and
            // passes.
            val suffix = name.trim().getOrNull("untitled".length)
            if (suffix == null || !suffix.isLetterOrDigit()) add("Give your watch a name other than \"Untitled\"")
        }
        if (listing.description.trim().length < 5) add("Description must be at least 5 characters")
        if (listing.tags.isBlank()) add("Add at least one tag")
        // Edit-only saves do not ask for the terms again.
        if (!termsAccepted && !editOnly) add("Accept Terms & Conditions")
    }
    // Errors are always computed, but they are shown only once showErrors is set. Until then the
    // sheet shows no errors.
    val visibleErrors = if (showErrors) errors else emptyList()

    val titleText = when {
        component -> "Create Component"
        editOnly -> "Edit Details"
        publishedId == null -> "Publish"
        else -> "Update"
    }
    // This is the same condition as showShare. It is kept as a separate value so the content can
    // tell a full publish apart from edit-only and component modes.
    val publishFlow = !editOnly && !component

    val doneIdState = remember { mutableStateOf<String?>(null) }
    val progress = remember { PublishProgress() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Without the platform default width the sheet can span the full screen. With
    // decorFitsSystemWindows off it can draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The MutableState holders are passed rather than their values, so the content can write
        // back to name, listing, access, terms and error flags.
        StudioPublishSheetContent(
            doneIdState, progress, onView, onDismiss, keyboard, preview, scope, onPublish,
            haptics, publishedId, onShare, device, nameState, listingState, setAccessState,
            titleText, errors, publishFlow, triedState, showErrorsState, pendingErrorState,
            editOnly, component, remix, showShare, visibleErrors, shareTemplatesState,
            context, termsAcceptedState
        )
    }
}

private fun PublishStep.stageText(): String = when (this) {
    // Idle uses the same label as Fixing, so the first stage text appears before any step is
    // reported.
    PublishStep.Idle, PublishStep.Fixing -> "Fixing…"
    PublishStep.Assets -> "Packaging…"
    PublishStep.Publishing -> "Sharing…"
}

// Button body: icon + label (dimmed when muted), or a determinate progress ring
// + label while progress is reported.
@Composable
private fun PublishActionContent(label: String, icon: String, muted: Boolean, progress: Float?) {
    if (progress != null) {
        StudioProgressRing(progress)
        Spacer(Modifier.width(WatchWeaveTokens.Space8))
        Text(label, color = WatchWeaveTokens.Text, fontWeight = FontWeight.Medium)
    } else {
        // A muted action dims both its icon and its label to 66% alpha.
        Text(icon, color = if (muted) WatchWeaveTokens.Text.copy(alpha = 0.66f) else WatchWeaveTokens.Text)
        Spacer(Modifier.width(WatchWeaveTokens.Space8))
        Text(label, color = if (muted) WatchWeaveTokens.Text.copy(alpha = 0.66f) else WatchWeaveTokens.Text, fontWeight = FontWeight.Medium)
    }
}

// Fade + zoom + slide-up enter and fade + zoom exit for the phase swaps.
private val PublishPhaseSwap =
    fadeIn(tween(180)) + scaleIn(initialScale = 0.5f, animationSpec = tween(220)) +
        slideInVertically(animationSpec = tween(220)) { it / 8 }
private val PublishPhaseOut =
    fadeOut(tween(200)) + scaleOut(targetScale = 0.5f, animationSpec = tween(220))

// The optional dev "Mark project publicly visible" switch, shown only when enabled.
@Composable
private fun DevOnlyMarkPublish(name: String, mark: Boolean, onMark: (Boolean) -> Unit) {
    // Nothing is drawn unless DevFeatures.useTestServer, so the switch and its note leave no gap.
    if (!slide.watchFrenzy.DevFeatures.useTestServer) return
    Column {
        Spacer(Modifier.height(WatchWeaveTokens.Space12))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Mark project publicly visible",
                color = WatchWeaveTokens.Text.copy(alpha = 0.8f),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(WatchWeaveTokens.Space8))
            Switch(
                checked = mark,
                onCheckedChange = onMark,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = WatchWeaveTokens.Accent,
                    checkedTrackColor = WatchWeaveTokens.Accent.copy(alpha = 0.45f)
                )
            )
        }
        Text(
            "DEV ONLY — when pointed at localost, this project is added to the " +
                "public directory (pushed live once the team approves it). Off by " +
                "default and never available in a release build.",
            color = WatchWeaveTokens.Text.copy(alpha = 0.55f)
        )
        Spacer(Modifier.height(WatchWeaveTokens.Space12))
    }
}

private sealed class SuccessAction {
    object Stay : SuccessAction()
    object View : SuccessAction()
    object Share : SuccessAction()
}

// JPEG-encodes the bitmap, lowering quality in steps of 5 until it fits 180 000 bytes or reaches 45.
private fun Bitmap.fullOgJpegBytes(): ByteArray {
    var q = 95
    while (true) {
        // A fresh stream on each pass keeps the output from one quality setting from being added
        // to the next.
        val out = java.io.ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, q, out)
        val bytes = out.toByteArray()
        // The quality steps are 95, 90, … 45, so there are at most 11 encodes. At 45 the bytes are
        // returned whatever their size, so the 180 000 limit is not guaranteed.
        if (bytes.size <= 180_000 || q <= 45) return bytes
        q -= 5
    }
}

/** Whether the error list is a recoverable notice (shown as a warning) rather than
 * a blocking validation error. */
private fun isWarning(errors: List<String>) =
    errors.any { it.startsWith("That share card") || it.startsWith("Verifying assets in the cloud") || it.startsWith("Publishing again") || it.startsWith("Your update succeeded") }
