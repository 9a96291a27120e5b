package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.StoreManager

/**
 * The native paywall: a marquee of watch faces over black, a plan picker
 * (yearly vs monthly) and a single orange Continue CTA.
 *
 * On success it grants paid access, closes the paywall and then installs
 * [pendingFace] (the face the paywall was opened for), if any.
 */

// WF brand
private val ORANGE = Color(0xFFFE8729)
private val AMBER = Color(0xFFF59E0B)

/** Static fallback so the plans render before the store's prices load (the real localized
 * prices replace these via the `onPricesReady` callback). */
private val FALLBACK = mapOf(
    "yearly4_intro" to "$19.99",
    "yearly4" to "$39.99",
    "monthly4_intro" to "$2.99",
    "monthly4" to "$4.99"
)

/** Parses the store's IAP string into a map of product id to localized price. */
private fun parseIaps(s: String): Map<String, String> =
    s.split(*charArrayOf()).mapNotNull { entry ->
        val parts = entry.split(*charArrayOf(), limit = 2)
        if (parts.size == 2 && !(Regex("").containsMatchIn(parts[1]) && parts[1].any { it in "" })) parts[0] to parts[1]
        else null
    }.toMap()

@Composable
fun PaywallScreen(activity: NativeShellActivity, pendingFace: Face?, onClose: () -> Unit) {
    val haptics = rememberHaptics()

    val context = LocalContext.current
    val store = activity.store

    var selectedPlan by remember { mutableStateOf("yearly4") }
    // Real localized intro/regular prices from the Play Store; fall back to statics until loaded.
    var prices by remember { mutableStateOf(parseIaps(store.iapsString)) }

    // Cached marquee faces show instantly; a fresh fetch fills them in if the cache was empty.
    var faces by remember { mutableStateOf(PaywallFaces.cached(context)) }
    var purchasing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Back closes the paywall without purchasing.
    BackHandler(onBack = onClose)

    // Prices arrive async from the Play Store; re-render plan cards once they're in.
    DisposableEffect(store) {
        store.onPricesReady = { activity.runOnUiThread { prices = parseIaps(store.iapsString) } }
        onDispose { store.onPricesReady = null }
    }
    // Fetch fresh marquee faces once the paywall opens; they're used only if nothing was cached.
    LaunchedEffect(Unit) { PaywallFaces.refresh(context)?.let { if (faces.isEmpty()) faces = it } }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Marquee + copy + plans share the full-width region above the CTA. The copy and
            // plans column is capped at 70% of that region's height and scrolls; the marquee
            // takes the rest.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                val maxContent = maxHeight * 0.70f
                Column(modifier = Modifier.fillMaxSize()) {
                    val wall = 128.dp
                    // Marquee bleeds edge-to-edge, filling all remaining space above the captioned box
                    Box(modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
                        WatchMarquee(faces)
                        // Top-to-bottom edge fade so the marquee blends into the black behind the captions
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(wall)
                                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                        )
                    }
                    // The plans + disclaimer form a natural column capped at the reserved
                    // height
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxContent)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Unlimited Access", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                            Text("to 150,000+ watch faces", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp)
                        }

                        PlanCard(
                            label = "YEARLY", badge = "BEST VALUE", selected = selectedPlan == "yearly4",
                            regular = price(prices, "yearly4"), intro = price(prices, "yearly4_intro"), period = "/year",
                            onClick = { if (selectedPlan != "yearly4") haptics.tick(); selectedPlan = "yearly4" }
                        )
                        PlanCard(
                            label = "MONTHLY", badge = null, selected = selectedPlan == "monthly4",
                            regular = price(prices, "monthly4"), intro = price(prices, "monthly4_intro"), period = "/month",
                            onClick = { if (selectedPlan != "monthly4") haptics.tick(); selectedPlan = "monthly4" }
                        )

                        // Legal disclaimer
                        Text(
                            "1 Year introductory price — Cancel anytime. Renews automatically at the regular price of " +
                                price(prices, "yearly4") +
                                " at the end of the introductory period for yearly plans and " +
                                price(prices, "monthly4") + " for monthly plans. Subscriptions can be managed via the Google Play Store at any time.",
                            color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp,
                            textAlign = TextAlign.Center, lineHeight = 14.sp
                        )
                    }
                }
            }

            // Continue CTA pinned just above the system nav bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                error?.let { Text(it, color = Color(0xFFF87171), fontSize = 14.sp) }

                // The single CTA. "purchasing" disables it and shows a spinner while
                // the purchase is in flight.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ORANGE)
                        .clickable(enabled = !purchasing) {
                            haptics.tap()
                            purchasing = true
                            error = null
                            store.purchase(selectedPlan, activity) { ok ->
                                activity.runOnUiThread {
                                    purchasing = false
                                    if (ok) {
                                        haptics.success()
                                        done(onClose, pendingFace, activity)
                                    } else error = "Purchase didn't complete."
                                }
                            }
                        }
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (purchasing) {
                        ShellSpinner(Modifier.size(18.dp).padding(end = 0.dp), color = Color.Black, strokeWidth = 2.dp)
                    }
                    Spacer(Modifier.width(if (purchasing) 8.dp else 0.dp))
                    Text("Continue", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    for ((label, path) in listOf(Pair("Terms of Use", "/terms"), Pair("Privacy Policy", "/privacy"))) {
                        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp,
                            modifier = Modifier.clickable {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DevFeatures.serverURL + path)))
                            })
                    }
                }
            }
        }

        // Round white close (×) pinned top-left over the full-screen layout
        Icon(
            Icons.Filled.Close,
            contentDescription = "Close",
            tint = Color.Black,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp)
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.White)
                .border(2.dp, Color.Black, CircleShape)
                .clickable(onClick = onClose)
                .padding(12.dp)
        )
    }
}

/** The plan price from [prices] as resolved from Play, else the static [FALLBACK] so the cards
 * populate before the store's prices load. */
private fun price(prices: Map<String, String>, plan: String): String =
    prices[plan] ?: FALLBACK[plan].orEmpty()

/** Grants paid access (access_level=vip cookie), closes the paywall, then installs [face]
 * after a brief pause. */
private fun done(onClose: () -> Unit, face: Face?, activity: NativeShellActivity) {
    val cm = CookieManager.getInstance()
    cm.setCookie(DevFeatures.serverURL, "access_level=vip; path=/; max-age=864000000")
    cm.flush()
    onClose()
    face?.let { f ->
        activity.window.decorView.postDelayed(
            { ShellInstaller.install(activity, f, detail = null) }, 500
        )
    }
}

// MARK: - Marquee

/**
 * The paywall's marquee of round face previews: 4 columns laid out wider than the screen,
 * each scrolling vertically in alternating directions at its own speed (based on
 * 70+20*columnIndex).
 */
@Composable
private fun WatchMarquee(ids: List<String>) {
    val inf = rememberInfiniteTransition(label = "marquee")
    val progress by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(280000, easing = LinearEasing), RepeatMode.Restart),
        label = ""
    )
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val gap = 12.dp
        val extra = maxWidth * 0.14f                    // overscan so the side columns are never empty
        val cell = (maxWidth + extra * 2 - gap * 3) / 4 // 4 columns with 3 gaps across the overscanned width
        val speedMult = 280f
        Row(
            modifier = Modifier
                .requiredWidth(maxWidth + extra * 2)
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top
        ) {
            for (c in 0 until 4) {
                val col = ids.filterIndexed { i, _ -> i % 4 == c }
                if (col.isEmpty()) { Box(Modifier.width(cell)); continue }
                val colStep = col.size * (cell + gap)
                val speed = 70f + c * 20f
                val offset = ((speedMult / speed) * progress) % 1f
                Column(
                    modifier = Modifier
                        .width(cell)
                        .fillMaxHeight()
                        .wrapContentHeight(align = Alignment.Top, unbounded = true)
                        .graphicsLayer {
                            val py = colStep.toPx() * offset
                            translationY = if (c % 2 == 0) -py else py - colStep.toPx()
                        },
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.Start
                ) {
                    repeat(2) {
                        for (id in col) {
                            AsyncImage(
                                model = "https://cdn.faces-host.example/watches/$id" + "",
                                contentDescription = null,
                                modifier = Modifier.size(cell).clip(CircleShape).background(Color(0xFF1C1C1E)),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }
        }
    }
}

// MARK: - Plan card

@Composable
private fun PlanCard(
    label: String,
    badge: String?,
    selected: Boolean,
    regular: String,
    intro: String,
    period: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) ORANGE.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f))
            .border(2.dp, if (selected) ORANGE else Color.White.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                if (badge != null) {
                    Text(
                        badge, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black).padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            val priceText = buildAnnotatedString {
                append("just ")
                if (regular != intro) {
                    withStyle(SpanStyle(color = Color.White.copy(alpha = 0.5f), textDecoration = TextDecoration.LineThrough)) { append(regular) }
                    append(" ")
                }
                withStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)) { append(intro) }
                append(period)
            }
            Text(priceText, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
        }
        Box(
            modifier = Modifier.size(28.dp).border(2.dp, AMBER, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) Box(modifier = Modifier.size(16.dp).clip(CircleShape).background(AMBER))
        }
    }
}
