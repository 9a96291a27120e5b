/*
 * Shows creator rewards: the pay table, an estimator driven by a slider, and a button to the claim
 * form. The only local state is the slider's view count. Every figure comes from CreatorRewards,
 * using format for counts and total for the estimate, so changing the tiers or pay there updates
 * this screen. The header is drawn over the scrolling column.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One green shared by the pay column, the slider and the estimated total.
 */
private val RewardsGreen = Color(0xFF4ADE80)

/**
 * Creator rewards: the base pay once a face reaches [CreatorRewards.BASE_MIN_VIEWS] views, the bonus of
 * each milestone, an estimate for a view count, and the form to claim a payout.
 */
@Composable
fun RewardsScreen(active: Boolean, onBack: () -> Unit) {
    // Back is intercepted only while active is true.
    BackHandler(enabled = active, onBack = onBack)
    val context = LocalContext.current
    // Starts at the view count where base pay begins; it is a Float because Slider works in
    // floats, and remember keeps it across recompositions.
    var views by remember { mutableFloatStateOf(CreatorRewards.BASE_MIN_VIEWS.toFloat()) }
    // The slider runs a quarter past the last milestone: a last tier at 100,000 views gives a
    // maximum of 125,000. tiers must be non-empty, since last() throws otherwise.
    val maxViews = CreatorRewards.tiers.last().first * 1.25f

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B1F17), Color.Black, Color(0xFF111827))))) {
        // The top inset sits inside verticalScroll, so it scrolls away with the content while
        // keeping the title clear of the header at rest.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = shellHeaderInset)
                .navigationBarsPadding().padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Creator Rewards", Modifier.fillMaxWidth(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            // \$ escapes the template sign, printing a literal dollar before the interpolated
            // amount.
            Text(
                "Earn \$${CreatorRewards.BASE_PAY} when a face you published reaches " +
                    "${CreatorRewards.format(CreatorRewards.BASE_MIN_VIEWS)} views, and a bonus at every milestone after.",
                Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.05f))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)).padding(vertical = 8.dp),
            ) {
                // The base row comes first with the plain pay; milestone rows follow in the order
                // of tiers with a plus sign, as bonuses on top.
                TierRow("${CreatorRewards.format(CreatorRewards.BASE_MIN_VIEWS)} views", "\$${CreatorRewards.BASE_PAY}")
                CreatorRewards.tiers.forEach { (at, bonus) -> TierRow("${CreatorRewards.format(at)} views", "+\$$bonus") }
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.05f)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Estimate", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                // toInt truncates the slider's float, so 1234.9 is shown and estimated as 1234
                // views.
                Text("${CreatorRewards.format(views.toInt())} views", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Slider(
                    value = views,
                    onValueChange = { views = it },
                    valueRange = 0f..maxViews,
                    colors = SliderDefaults.colors(thumbColor = RewardsGreen, activeTrackColor = RewardsGreen),
                )
                // Recomputed on every slider move from the same truncated count the label shows.
                Text("\$${CreatorRewards.total(views.toInt())}", color = RewardsGreen, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            // Opens the claim form in the in-app browser with the context from LocalContext.
            Text(
                "Claim your rewards",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .clickable { InAppBrowser.open(context, CreatorRewards.FORM_URL) }.padding(vertical = 14.dp),
                color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
        // Drawn after the column so it stays above the scrolling content; the title is left empty.
        CategoryHeader("", onBack)
    }
}

/**
 * One table row: the label takes the remaining width and pushes the green pay to the right edge.
 */
@Composable
private fun TierRow(label: String, pay: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Text(pay, color = RewardsGreen, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
