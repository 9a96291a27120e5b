/*
 * Draws the full-screen sheet where a watch face is named, described, tagged and priced before it
 * is saved or published. The header holds a close button and a submit pill. A scrolling form below
 * it holds the thumbnail, the text fields, the remix toggle, the access-tier picker, the
 * share-image picker, the terms checkbox, warnings and a banner. Every edit goes through
 * studioPublishSheetLambda2 or studioPublishSheetLambda5 into the caller-owned MutableState
 * holders. Submitting goes through studioPublishSheetConfirm. While studioPublishSheetLambda33
 * returns a non-null state for publishStateHolder, PublishOverlay is also emitted, and its
 * callbacks either close the sheet through onDone or start studioPublishSheetRun again.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import slide.watchFrenzy.DevFeatures

/**
 * Owns no state of its own. Each MutableState parameter is read and written through the numbered
 * studioPublishSheet helpers, so the caller must keep the same holders across recompositions or
 * edits will be lost. errors and warnings are plain lists, so the caller must recompute them and
 * pass them in again. Note that errors only tints fields while showErrors is set.
 */
@Composable
private fun studioPublishSheetLambda36(
    publishStateHolder: MutableState<PublishState?>,
    progress: PublishProgress,
    onPublished: ((String) -> Unit)?,
    onDone: () -> Unit,
    keyboard: SoftwareKeyboardController?,
    thumbnail: Bitmap?,
    scope: CoroutineScope,
    onSubmit: suspend (pngBytes: ByteArray, listing: StudioPublishApi.Listing, name: String, existingId: String?) -> PublishResult,
    haptics: Haptics,
    existingId: String?,
    onIdReady: ((String) -> Unit)?,
    overlayTapHint: String,
    name: MutableState<String>,
    listing: MutableState<StudioPublishApi.Listing>,
    tierVisible: MutableState<Boolean>,
    navTitle: String,
    errors: List<String>,
    isNew: Boolean,
    isSubmitting: MutableState<Boolean>,
    showErrors: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
    isDraft: Boolean,
    isReadOnly: Boolean,
    canRemix: Boolean,
    showPreview: Boolean,
    warnings: List<String>,
    shareTemplates: MutableState<List<StudioPublishApi.ShareTemplate>>,
    context: Context,
    termsAccepted: MutableState<Boolean>,
) {
    StudioSheetDarkBars()
    // The value is taken once per composition, and the overlay callbacks below capture it, so the
    // dismiss branch tests the state as it was when the overlay was built.
    val currentState = studioPublishSheetLambda33(publishStateHolder)
    // A null state means no publish is running or finished, so no overlay is emitted and only the
    // form is shown.
    if (currentState != null) {
        PublishOverlay(
            currentState,
            progress,
            { id: String ->
                onPublished?.invoke(id)
                // The published id reaches onPublished first, and only then is the sheet closed.
                // If onPublished is null, the sheet still closes.
                onDone()
            },
            {
                // This overlay action calls studioPublishSheetRun directly rather than
                // studioPublishSheetConfirm. It passes the current name, listing and tierVisible,
                // but not errors, showErrors, isSubmitting or bannerMessage.
                studioPublishSheetRun(keyboard, progress, thumbnail, scope, publishStateHolder, onSubmit, name, listing, tierVisible, haptics, existingId)
            },
            {
                // From a Done state this dismissal closes the whole sheet. From any other state it
                // passes null to studioPublishSheetLambda34 with the holder and leaves the form
                // open.
                if (currentState is PublishState.Done) onDone() else studioPublishSheetLambda34(publishStateHolder, null)
            },
            onIdReady?.let { cb -> { id: String -> cb(id); onDone() } },
            overlayTapHint,
        )
    }
    // Computed once per composition from isSubmitting. It drives both the submit pill's colour and
    // whether the pill accepts taps, so the two always agree.
    val canConfirm = !studioPublishSheetLambda13(isSubmitting)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StudioPalette.card)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Header: close button, title and a pill-shaped submit button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 20.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close button calls onDone with no check on isSubmitting, so the sheet can be
            // closed while a submit is in flight.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.08f))
                    .clickable { onDone() },
                contentAlignment = Alignment.Center,
            ) {
                // The 22dp icon is centred in a 44dp circle, so the tap area is larger than the
                // glyph.
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = StudioPalette.foreground, modifier = Modifier.size(22.dp))
            }
            // Takes all width left between the two buttons, which pushes the submit pill to the
            // right edge.
            Text(
                navTitle,
                color = StudioPalette.foreground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
            // While canConfirm is false the pill turns translucent and its clickable is disabled,
            // so repeated taps cannot start a second submit.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (canConfirm) StudioPalette.action else Color.White.copy(alpha = 0.08f))
                    .clickable(enabled = canConfirm) {
                        // Every piece of validation and submission state goes to
                        // studioPublishSheetConfirm, which gets errors, showErrors, isSubmitting
                        // and bannerMessage in addition to what studioPublishSheetRun receives.
                        studioPublishSheetConfirm(errors, haptics, isNew, scope, showErrors, keyboard, progress, thumbnail, publishStateHolder, onSubmit, name, listing, tierVisible, existingId, isSubmitting, bannerMessage)
                    }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                // While submitting, draft wins: isDraft gives "Saving…", otherwise a non-null
                // existingId with isReadOnly false gives "Updating…", and anything else gives
                // "Publishing…". When idle, read-only wins: isReadOnly gives "Publish", otherwise
                // isDraft gives "Save", and anything else gives navTitle. Example: with isDraft
                // and isReadOnly both true, the pill reads "Publish" and then "Saving…".
                Text(
                    if (studioPublishSheetLambda13(isSubmitting)) (if (isDraft) "Saving…" else if (existingId != null && !isReadOnly) "Updating…" else "Publishing…") else (if (isReadOnly) "Publish" else if (isDraft) "Save" else navTitle),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
        ) {
            // Thumbnail preview
            thumbnail?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Watch face preview",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(top = 8.dp, bottom = 4.dp)
                        .size(200.dp)
                        .clip(CircleShape)
                        .align(Alignment.CenterHorizontally),
                )
            }

            // Fields
            PublishField("Name", studioPublishSheetLambda1(name), "At least 5 characters", isInvalid = studioPublishSheetLambda19(showErrors) && errors.any { it.contains("name", ignoreCase = true) }, onChange = { studioPublishSheetLambda2(name, it) })

            // Flagged only after showErrors is set, and only by an error whose text starts with
            // "Description". The prefix match is case-sensitive, so "Description too short"
            // matches but "Add a description" does not.
            PublishField(
                "Description",
                studioPublishSheetLambda4(listing).description,
                "Describe your watch face",
                lines = 3,
                isInvalid = studioPublishSheetLambda19(showErrors) && errors.any { it.startsWith("Description") },
                onChange = { studioPublishSheetLambda5(listing, studioPublishSheetLambda4(listing).copy(description = it)) },
            )

            // The tags check is a case-sensitive substring test for "tag". "Add at least one tag"
            // matches, but an error written only as "Tags missing" does not. Each edit replaces
            // just the tags string in a copy of the current listing.
            PublishField(
                "Tags",
                studioPublishSheetLambda4(listing).tags,
                "minimal, dark, analog",
                isInvalid = studioPublishSheetLambda19(showErrors) && errors.any { it.contains("tag") },
                onChange = { studioPublishSheetLambda5(listing, studioPublishSheetLambda4(listing).copy(tags = it)) },
            )

            // Hidden when read-only or when canRemix is false. In that case the listing's
            // remixable value is kept as it is and cannot be changed here.
            if (!isReadOnly && canRemix) {
                PublishToggle(
                    "Allow remixing",
                    checked = studioPublishSheetLambda4(listing).remixable,
                    onChange = { studioPublishSheetLambda5(listing, studioPublishSheetLambda4(listing).copy(remixable = it)) },
                )
            }

            // Access tier picker, shown only when the tier is editable and the
            // listing isn't read-only.
            if (studioPublishSheetLambda7(tierVisible) && !isReadOnly) {
                // Caption for the tier segmented control.
                Text(
                    "ACCESS TIER",
                    color = StudioPalette.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                )
                // The outer border and clip give the two segments one shared rounded outline.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Premium maps to free = false and comes first; Free maps to free = true and
                    // comes second. A segment counts as selected when listing.free equals its
                    // flag, so exactly one is always selected.
                    listOf(false to "Premium", true to "Free").forEach { (isFree, label) ->
                        val selected = studioPublishSheetLambda4(listing).free == isFree
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(
                                    when {
                                        // Unselected segments get a dark fill. Selected segments
                                        // take green for Free and purple for Premium.
                                        !selected -> Color.Black.copy(alpha = 0.4f)
                                        isFree -> Color(0xFF059669)
                                        else -> Color(0xFF9333EA)
                                    },
                                )
                                .clickable {
                                    // Tapping the segment that is already selected does nothing,
                                    // not even the haptic tick. Only a real change copies the
                                    // listing with the new free value.
                                    if (!selected) {
                                        haptics.tick()
                                        studioPublishSheetLambda5(listing, studioPublishSheetLambda4(listing).copy(free = isFree))
                                    }
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                color = if (selected) Color.White else StudioPalette.muted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // This caption follows listing.free directly, so it updates together with the
                // segment highlight.
                Text(
                    if (studioPublishSheetLambda4(listing).free) "Available to all users" else "Requires a subscription",
                    color = StudioPalette.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Share-preview image picker: chooses which template (or none) is
            // used as the listing's share image.
            if (showPreview && studioPublishSheetLambda22(shareTemplates).isNotEmpty()) {
                Text(
                    "SHARE PREVIEW IMAGE",
                    color = StudioPalette.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
                )
                // The row lists the templates in their given order and then one extra (null, null)
                // entry, which is the "None" choice. Choosing it sets ogTemplateId to null. The
                // section shows only when showPreview is true and at least one template exists.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // null id = "None"
                    (shareTemplates.value.map { it.id to it.thumb } + (null to null)).forEach { (id, thumb) ->
                        val selected = studioPublishSheetLambda4(listing).ogTemplateId == id
                        // A tile is selected when its id equals ogTemplateId. A null ogTemplateId
                        // therefore highlights the trailing "None" tile.
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .border(
                                    2.dp,
                                    if (selected) Color.White else Color.White.copy(alpha = 0.15f),
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable {
                                    // Re-tapping the selected tile is a no-op. Otherwise it ticks
                                    // and writes this tile's id, which may be null, into a copy of
                                    // the listing.
                                    if (!selected) {
                                        haptics.tick()
                                        studioPublishSheetLambda5(listing, studioPublishSheetLambda4(listing).copy(ogTemplateId = id))
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The tile shows the "None" text whenever thumb is null. A template
                            // with a non-null id but no thumb also looks like "None", even though
                            // choosing it stores its id.
                            if (thumb != null) AsyncImage(model = thumb, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            else Text("None", color = StudioPalette.muted, fontSize = 12.sp)
                        }
                    }
                }
            }

            // Drafts never show the terms row.
            if (!isDraft) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The unchecked box turns red only after showErrors is set and while terms are
                    // still unaccepted.
                    Checkbox(
                        checked = studioPublishSheetLambda10(termsAccepted),
                        onCheckedChange = { haptics.tick(); studioPublishSheetLambda11(termsAccepted, it) },
                        colors = CheckboxDefaults.colors(
                            checkedColor = StudioPalette.action,
                            uncheckedColor = if (studioPublishSheetLambda19(showErrors) && !studioPublishSheetLambda10(termsAccepted)) Color(0xFFF87171) else StudioPalette.muted,
                        ),
                    )
                    // Tapping this label flips termsAccepted as the checkbox does, but without the
                    // haptic tick.
                    Text("I accept the ", color = StudioPalette.foreground, fontSize = 15.sp, modifier = Modifier.clickable { studioPublishSheetLambda11(termsAccepted, !studioPublishSheetLambda10(termsAccepted)) })
                    // Opens "/terms" under DevFeatures.serverURL in InAppBrowser. Tapping this
                    // link leaves termsAccepted unchanged.
                    Text("Terms & Conditions", color = StudioPalette.muted, fontSize = 15.sp, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline, modifier = Modifier.clickable { val base = DevFeatures.serverURL; InAppBrowser.open(context, "${base}/terms") })
                }
            }

            // Warnings shown as an inline banner.
            if (warnings.isNotEmpty()) {
                // A red-tinted box that holds one bulleted line for each warning, in list order.
                // It is shown whenever warnings is non-empty, whatever showErrors is.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x26EF4444))
                        .border(1.dp, Color(0x66EF4444), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (w in warnings) {
                        Text("• $w", color = Color(0xFFFCA5A5), fontSize = 14.sp)
                    }
                }
            }

            // Shown only while studioPublishSheetLambda16 returns a non-null message for
            // bannerMessage. It sits last in the scrolling column, so on a long form it may be
            // below the fold.
            studioPublishSheetLambda16(bannerMessage)?.let { msg ->
                Text(
                    msg,
                    color = Color(0xFFFCA5A5),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x33EF4444))
                        .border(1.dp, Color(0x80EF4444), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                )
            }
        }
    }
}
