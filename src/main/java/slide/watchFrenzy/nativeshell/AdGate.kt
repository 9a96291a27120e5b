/*
 * A bottom sheet that gates a watch face download behind a rewarded ad, with upgrade and cancel as
 * alternatives. It stays shown while the activity holds an AdGateRequest, and every exit path
 * closes it by nulling activity.adGate. A null req.retry means the first ask. A FailureReason
 * changes the title, body text and button label, and decides whether the upgrade button appears.
 * Funnel events are sent through ShellApi only on the first ask, so a retry sheet never logs the
 * same stage twice.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import slide.watchFrenzy.RewardedAdManager

/**
 * The "watch an ad" gate for a watch face download: the user can watch a
 * rewarded ad or upgrade. The sheet is closed by clearing
 * NativeShellActivity.adGate.
 */
@Composable
fun AdGateSheet(activity: NativeShellActivity, req: AdGateRequest) {
    val haptics = rememberHaptics()
    // Tapping the scrim cancels, and a null indication keeps that tap from drawing a ripple across
    // the whole screen.
    val dismiss = remember { MutableInteractionSource() }
    // A system back press takes the same path as Cancel, including its first-ask logging.
    BackHandler { cancelAdGate(req, activity) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(interactionSource = dismiss, indication = null) {
                cancelAdGate(req, activity)
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler swallows taps on the sheet body, so they never reach the scrim's
        // clickable and close the gate by accident.
        val sheetTap = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color(0xFF1C1C1E))
                .clickable(interactionSource = sheetTap, indication = null) {}
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Read once into a local so the title, body, label and upgrade checks below all test
            // the same value.
            val retry = req.retry
            Text(
                text = if (retry == null) "Watch an ad to download" else "Free download",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = when (retry) {
                    null -> "Or upgrade to Watchmaker Premium for unlimited ad-free downloads."
                    RewardedAdManager.FailureReason.UserDismissed -> "Watch the full ad to unlock this watch face."
                    // Any reason not named above, such as ShowFailed, falls through to the generic
                    // message below.
                    RewardedAdManager.FailureReason.NotLoaded -> "Ad not ready yet — try again in a moment."
                    else -> "Couldn't show the ad. Try again, or upgrade for ad-free downloads."
                },
                modifier = Modifier.padding(top = 6.dp, bottom = 24.dp),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The same handler serves the first ask and a retry. Only the label and logging
            // differ.
            SheetButton(
                label = if (retry == null) "Watch ad to download" else "Try Again",
                bg = ShellAccent,
                fg = Color.Black,
                onClick = { watchAd(haptics, req, activity) },
            )
            // The upgrade path is offered on the first ask and after a show
            // failure, but not after a dismissal or an ad that wasn't loaded.
            if (retry == null || retry == RewardedAdManager.FailureReason.ShowFailed) {
                SheetButton(
                    label = "Upgrade — no ads",
                    bg = Color.White.copy(alpha = 0.1f),
                    fg = Color.White,
                    onClick = { upgradeAdGate(req, activity) },
                )
            }
            // Padding before clickable sits outside the tap area, and padding after it widens the
            // target. So the 12dp around the word is tappable, but the 8dp gap above is not.
            Text(
                text = "Cancel",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clickable { cancelAdGate(req, activity) }
                    .padding(12.dp),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 16.sp,
            )
        }
    }
}

// First refusals log a funnel stage; retry-mode closes do not re-log.
private fun cancelAdGate(req: AdGateRequest, activity: NativeShellActivity) {
    if (req.retry == null) ShellApi.logAdGate(req.face.id, "cancelled")
    activity.adGate = null
}

/**
 * The gate closes and a paywall opens for the same face. The logged stage records that upgrade was
 * chosen here rather than a purchase.
 */
private fun upgradeAdGate(req: AdGateRequest, activity: NativeShellActivity) {
    if (req.retry == null) ShellApi.logAdGate(req.face.id, "upgrade-clicked")
    activity.adGate = null
    activity.paywall = PaywallRequest(req.face)
}

private fun watchAd(haptics: Haptics, req: AdGateRequest, activity: NativeShellActivity) {
    haptics.tap()
    // Retries are not logged again.
    if (req.retry == null) ShellApi.logAdGate(req.face.id, "ad-requested")
    // Clearing the gate before the ad starts removes the sheet. Any later retry has to come from a
    // new request, not this one.
    activity.adGate = null
    ShellInstaller.watchAd(activity, req.face, req.detail)
}

@Composable
private fun SheetButton(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // 16dp rounded shape. The bottom padding is applied first and stays outside the tap area.
    Box(
        modifier = Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
