/*
 * Renders a card that offers non-premium users one free face per day. A launched effect first
 * fetches the face and checks premium status. It then reads the claimed flag, streak and countdown
 * from FreeToday and refreshes the countdown each second. Tapping Claim records the claim,
 * switches the button to Install, and plays haptics, a pulse and a glow. On Android 13+ it may
 * also ask for notification permission and pass a grant on to FCMTokenManager.
 */
package slide.watchFrenzy.nativeshell

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import slide.watchFrenzy.FCMTokenManager

/**
 * Daily free face card: shows today's free face with a claim button,
 * a countdown and the claim streak. Hidden for premium users and when
 * no free face could be fetched.
 */
@Composable
fun FreeTodayCard(nav: ShellNav) {
    val context = LocalContext.current
    // Null when the context is not a NativeShellActivity; then premium starts false and a
    // permission grant is not forwarded.
    val activity = context as? NativeShellActivity
    var face by remember { mutableStateOf<Face?>(null) }
    // Starts from the local store's hasVIP flag and can only be raised to true later, by the
    // server check below.
    var premium by remember { mutableStateOf(activity?.store?.hasVIP == true) }
    LaunchedEffect(Unit) {
        // Premium users skip the network fetch, so face stays null and the card never shows.
        if (premium) return@LaunchedEffect
        face = try {
            ShellApi.freeToday()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the effect instead of
            // being treated as a failed fetch.
            throw e
        } catch (_: Exception) {
            // Any other failure leaves face null, which hides the card.
            null
        }
        // The server premium check is only made once a face was fetched; a true answer hides the
        // card after it appeared.
        if (face != null && ShellApi.serverPremium()) premium = true
    }
    // The state, effects and launcher below are only created once a face exists and the user is
    // not premium.
    val current = face ?: return
    if (premium) return

    // These values are read from FreeToday once, when this part first composes; later changes come
    // only from the claim handler and the ticker.
    var claimed by remember { mutableStateOf(FreeToday.claimedToday(context)) }
    var streak by remember { mutableIntStateOf(FreeToday.streak(context)) }
    var countdown by remember { mutableStateOf(FreeToday.countdown()) }
    LaunchedEffect(Unit) {
        while (true) {
            // Waits until the next whole second. For example, 300 ms into a second it waits 700
            // ms, so the countdown ticks near second boundaries. The loop ends only when the
            // effect is cancelled.
            delay(1_000L - (System.currentTimeMillis() % 1_000L))
            countdown = FreeToday.countdown()
        }
    }
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // A scale of 1 and a glow of 0 draw the card unchanged until a claim animates them.
    val pulse = remember { Animatable(1f) }
    val glow = remember { Animatable(0f) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && activity != null) FCMTokenManager(activity).onPermissionGranted()
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .drawBehind {
                // The gradient is drawn only while the glow is above zero, and its alpha scales
                // with it. A glow of 0.5 gives 0.2 alpha at the centre, which sits 15% across,
                // behind the face card.
                if (glow.value > 0f) drawRect(
                    Brush.radialGradient(
                        0f to Amber.copy(alpha = 0.4f * glow.value),
                        1f to Color.Transparent,
                        center = Offset(size.width * 0.15f, size.height * 0.5f),
                        radius = size.width * 0.8f,
                    ),
                )
            }
            .padding(12.dp),
    ) {
        // The graphicsLayer scale enlarges the face card visually without changing the row's
        // layout.
        Box(modifier = Modifier.graphicsLayer { scaleX = pulse.value; scaleY = pulse.value }) {
            FaceCard(
                current,
                { nav.prepare(ShellScreen.Preview(current)) },
                { nav.push(ShellScreen.Preview(current)) },
                72.dp,
                false,
            )
        }
        // weight(1f) gives the text column the width left between the face card and the button.
        Column(modifier = Modifier.padding(horizontal = 14.dp).weight(1f)) {
            Text(
                "FREE TODAY",
                color = Amber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // An empty title falls back to the placeholder text.
            Text(
                current.title.ifEmpty { "Today’s face" },
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(vertical = 3.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                FlowText(countdown, TextStyle(color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp))
                // The streak badge appears only from a streak of 2 upward.
                if (streak > 1) Text(
                    "🔥 $streak",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
        Text(
            if (claimed) "Install" else "Claim",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White)
                .clickable {
                    if (claimed) {
                        // Already claimed: open the preview.
                        haptics.tap()
                        nav.push(ShellScreen.Preview(current))
                        return@clickable
                    }
                    // Haptic knock pattern, started before the permission dialog.
                    scope.launch {
                        // Runs in its own coroutine, so the about 520 ms of delays in the pattern
                        // do not hold up the claim steps below.
                        haptics.heavy()
                        delay(140)
                        haptics.heavy()
                        delay(180)
                        haptics.tap()
                        delay(200)
                        haptics.tap()
                    }
                    // FreeToday.claim returns the updated streak, which replaces the displayed
                    // value.
                    streak = FreeToday.claim(context, current.id)
                    // Once claimed is set, a second tap takes the preview branch above instead of
                    // claiming again.
                    claimed = true
                    scope.launch {
                        // The card grows to 109% over 300 ms, then springs back. The damping ratio
                        // of 0.4 makes it overshoot before settling.
                        pulse.animateTo(1.09f, tween(300))
                        pulse.animateTo(1f, spring(dampingRatio = 0.4f))
                    }
                    scope.launch {
                        // The glow rises over 500 ms and fades over 1000 ms. The pulse and glow
                        // run concurrently in separate coroutines.
                        glow.animateTo(1f, tween(500))
                        glow.animateTo(0f, tween(1000))
                    }
                    // Android 13+: ask for notification permission; once
                    // granted, the FCM token manager is notified.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}

// Accent color of the card.
private val Amber = Color(0xFFFBBF24)
