/*
 * Runs a Battles round as a small state machine. BattleRoundScreen loads the battles data whenever
 * reload or the session changes, and next turns that data, plus picks made here, into the current
 * step. pick sends a vote or prediction while keeping the chosen side lit, then asks next for the
 * following step. Matchup draws the vote and prediction steps, and RoundNote draws the end and
 * error states.
 */
package slide.watchFrenzy.nativeshell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * One Battles round, played step by step: a vote on each of the round's matches the user hasn't
 * voted on, then the prediction of the match assigned to the user (the Perfect Run pick), then
 * done. A round that isn't open, a failed load or a refused pick end the flow with a message.
 */
@Composable
fun BattleRoundScreen(round: String, nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // This is null when the screen isn't hosted in NativeShellActivity; the load then has no
    // session key, and a sign-in tap does nothing.
    val activity = LocalContext.current as? NativeShellActivity
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    BackHandler(active, onBack)
    // The load effect below replaces this; it returns to Loading on each reload.
    var step by remember { mutableStateOf<Step>(Step.Loading) }
    var data by remember { mutableStateOf<BattlesData?>(null) }
    // Picks made on this screen, so the next step need not wait for a refetch.
    val voted = remember { mutableStateOf(emptySet<Int>()) }
    // Set after a prediction is accepted here, so next skips the prediction before any refetch.
    var predicted by remember { mutableStateOf(false) }
    // The side whose pick is being sent. While it is set, further taps are ignored and the other
    // side is dimmed.
    var picked by remember { mutableStateOf<String?>(null) }
    // Bumped by "Try again" to rerun the load effect.
    var reload by remember { mutableIntStateOf(0) }

    // The checks run in order. No week, or a round that isn't active, gives NoRound. No user gives
    // a sign-in failure. An empty round gives NoRound. Otherwise, the first match voted on neither
    // by the server nor here is the next vote. After that comes the prediction, if none is stored
    // and the assigned match is in this round; otherwise Done. For three matches with the first
    // voted on the server and the second voted here, the result is Vote on the third, index 2,
    // shown as "MATCH 3 OF 3".
    fun next(d: BattlesData): Step {
        val week = d.week ?: return Step.NoRound
        if (battleRoundStatus(week.state, round) != "active") return Step.NoRound
        val user = d.user ?: return Step.Failed("Sign in to vote in Battles")
        val matches = d.round(round)
        if (matches.isEmpty()) return Step.NoRound
        // The index is the match's place in the whole round, not among the matches still open, so
        // the counter can skip numbers.
        matches.withIndex().firstOrNull { (_, m) -> m.matchId !in user.votes && m.matchId !in voted.value }
            ?.let { (i, m) -> return Step.Vote(m, i, matches.size) }
        // If the assigned match isn't in this round's list, no prediction step is shown and the
        // flow ends at Done.
        if (!predicted && user.predictions[round] == null) {
            matches.firstOrNull { it.matchId == user.assigned[round] }?.let { return Step.Predict(it, matches.size) }
        }
        return Step.Done
    }

    // CancellationException is rethrown so that a reload or session change, which cancels this
    // run, isn't shown as a load failure.
    LaunchedEffect(reload, activity?.sessionVersion) {
        step = Step.Loading
        step = try {
            // The data is kept so that pick can work out the next step without fetching again.
            BattlesApi.current().also { data = it }.let { next(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Step.Failed("Couldn't load this round")
        }
    }

    /** Sends a pick while the chosen side stays lit for at least [minWait]; then moves on. */
    fun pick(side: String, send: suspend () -> String?, done: () -> Unit) {
        // A second tap while a pick is being sent is dropped.
        if (picked != null) return
        haptics.tap()
        picked = side
        scope.launch {
            // minWait runs alongside send and both are awaited, so the side stays lit for at least
            // minWait, or longer if the send is slower.
            val hold = async { minWait() }
            val error = send()
            hold.await()
            picked = null
            // send returns an error message, or null on success; an error ends the flow with that
            // message.
            if (error != null) {
                step = Step.Failed(error)
                return@launch
            }
            // done records the pick locally before next runs on the stored data, which doesn't yet
            // have it; without this, next would offer the same match again. With no stored data,
            // the step becomes Done.
            done()
            BattlesRefresh.version++
            step = data?.let { next(it) } ?: Step.Done
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Back",
                Modifier.clip(CircleShape).clickable(onClick = onBack).padding(8.dp).size(24.dp),
                tint = Color.White,
            )
            Text(BATTLE_ROUND_LABEL[round] ?: round.uppercase(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.12.em, modifier = Modifier.padding(start = 8.dp))
        }
        Box(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) {
            // The step is read once into s so each branch sees the same value.
            when (val s = step) {
                Step.Loading -> ShellSpinner(color = BattleColors.violet400)
                is Step.Vote -> Matchup(
                    "MATCH ${s.index + 1} OF ${s.count}", "Which face wins? Tap to vote.", s.match, picked,
                ) { side -> pick(side, { BattlesApi.vote(s.match.matchId, side) }) { voted.value = voted.value + s.match.matchId } }
                is Step.Predict -> Matchup(
                    "YOUR PERFECT RUN PICK", "Call the winner of this match. Get every round right for a Perfect Run.", s.match, picked,
                ) { side -> pick(side, { BattlesApi.predict(round, side) }) { predicted = true } }
                is Step.Failed -> RoundNote(s.message, if (ShellApi.isSignedIn()) "Try again" else "Sign in") {
                    // When signed in, bumping reload reruns the load. Otherwise the activity is
                    // asked for sign-in, and the load runs again only when reload or the session
                    // version changes.
                    if (ShellApi.isSignedIn()) reload++ else activity?.setSignInRequested(true)
                }
                // A round missing from BATTLE_ROUND_LABEL is called "round".
                Step.Done -> RoundNote("You're all set for the ${BATTLE_ROUND_LABEL[round]?.lowercase() ?: "round"}", "Back to Battles", onBack)
                Step.NoRound -> RoundNote("This round isn't open for voting", "Back to Battles", onBack)
            }
        }
    }
}

/** The two entrants side by side; they spring in and the "VS" pops between them. */
@Composable
private fun Matchup(title: String, hint: String, m: BattleMatch, picked: String?, onPick: (String) -> Unit) {
    // Keyed on both the match and the title, so moving from a vote to the prediction on the same
    // match still replays the entrance from 0.
    val enter = remember(m.matchId, title) { Animatable(0f) }
    val vs = remember(m.matchId, title) { Animatable(0f) }
    LaunchedEffect(m.matchId, title) {
        // The entrance runs in its own coroutine so the VS pop runs at the same time.
        launch { animateEnter(enter) }
        animateVs(vs)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(title, color = BattleColors.amber300, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 0.2.em)
        Text(hint, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            for (side in listOf("left", "right")) {
                val e = m.side(side)
                val lit = picked == side
                Column(
                    Modifier.weight(1f)
                        .graphicsLayer {
                            val t = enter.value
                            // At t of 0 the left entrant sits one width off to the left and the
                            // right one a width off to the right; at t of 1 both are in place.
                            translationX = (1f - t) * (if (side == "left") -size.width else size.width)
                            // Alpha clamps t to 0..1 because the translation takes t as it is;
                            // while a pick is in flight, the side that wasn't picked drops to 40%.
                            alpha = t.coerceIn(0f, 1f) * if (picked != null && !lit) 0.4f else 1f
                        }
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(enabled = picked == null) { onPick(side) }
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BattleThumb(
                        e.face,
                        Modifier.fillMaxWidth().border(
                            if (lit) 4.dp else 2.dp, if (lit) BattleColors.amber300 else BattleColors.violet.copy(alpha = 0.4f), CircleShape,
                        ),
                    )
                    Text(e.face.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
                    e.author?.let { Text("by $it", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1) }
                }
                // Drawn right after the left column, so the VS sits between the two entrants.
                if (side == "left") Box(Modifier.graphicsLayer { scaleX = vs.value; scaleY = vs.value }) { VsText(28) }
            }
        }
    }
}

@Composable
private fun RoundNote(message: String, action: String, onAction: () -> Unit) {
    // The message of an end or error state above a pill button that runs onAction.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(
            action, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 20.dp).clip(RoundedCornerShape(50)).background(BattleColors.violet300)
                .clickable(onClick = onAction).padding(horizontal = 20.dp, vertical = 10.dp),
        )
    }
}
