/*
 * Runs the first-launch flow as a small state machine held in step: Welcome, then sign-in, then a
 * Detect step that loads the watch catalogue and asks the backend to match the paired watch's
 * name. A match found in the catalogue leads to a confirm screen; no match, a failure or a request
 * for another model leads to the grid. Both hand the chosen id to choose, built from
 * OnboardingFlowChoose. devices is passed to it as a MutableState, so it sees the catalogue loaded
 * later.
 */
package slide.watchFrenzy.nativeshell

import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/**
 * The first run: Welcome, then sign-in (back skips it), then the watch. The backend matches the paired
 * watch's name to a model, which is offered ([OnboardStep.Detected]); otherwise, or when the person wants
 * another, the grid ([OnboardStep.Select]). The choice, or a skip, goes through [OnboardingFlowChoose],
 * which ends the flow with [onDone].
 */
@Composable
internal fun OnboardingScreen(
    activity: NativeShellActivity,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    onDone: () -> Unit,
) {
    // Every transition in this file moves forward; nothing sets step back to an earlier stage.
    var step by remember { mutableStateOf<OnboardStep>(OnboardStep.Welcome) }
    // Kept as a MutableState rather than a delegated var, so the same holder can be passed to the
    // choice handler, which looks the picked id up in it.
    val devices = remember { mutableStateOf<List<OnboardDevice>>(emptyList()) }
    // Filled during Detect and shown on the confirm screen; stays empty when no watch name is
    // found.
    var watchName by remember { mutableStateOf("") }
    // Rebuilt on every recomposition with the same arguments; both the confirm step and the grid
    // call it with a model id.
    val choose = OnboardingFlowChoose(activity, devices, onDone, notifications)
    // The system-bar paddings come after the background, so the gradient fills behind the bars
    // while content stays clear of them.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SPLASH_TOP, Color(0xFF050208))))
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Binding step to s lets the Detected branch read its id through a smart cast.
        when (val s = step) {
            OnboardStep.Welcome -> ShellEmptyNote(
                "Welcome",
                "Thousands of faces for your watch, and a studio to make your own.",
                "Get Started",
            ) { step = OnboardStep.SignIn }
            // Whatever the sign-in screen reports through this callback, the flow moves on to
            // detection.
            OnboardStep.SignIn -> SignInScreen(signUp = false, active = true) { step = OnboardStep.Detect }
            OnboardStep.Detect -> {
                // Keyed on Unit, it runs once each time the Detect branch enters composition and
                // is cancelled if step changes first.
                LaunchedEffect(Unit) {
                    // For example, a match "x" present in devices gives Detected("x"), while a
                    // null id or one not in devices gives Select.
                    var id: String? = null
                    // The catalogue, the watch's name and the backend's match; a failure leaves the grid.
                    try {
                        // The catalogue loads first; if it fails, nothing else is tried, devices
                        // stays empty and the grid offers only Skip.
                        devices.value = OnboardingApi.devices()
                        // A null name becomes empty, which skips the backend match and leaves id
                        // null.
                        watchName = detectNodeName(activity) ?: ""
                        // A failing detect is caught below after devices is already filled, so the
                        // grid still lists the models.
                        if (watchName.isNotEmpty()) id = OnboardingApi.detect(watchName)
                    } catch (e: CancellationException) {
                        // Rethrown so that leaving the step cancels the effect instead of logging
                        // it as a failed detection.
                        throw e
                    } catch (e: Exception) {
                        Log.w("Onboarding", "detect failed", e)
                    }
                    // Only a model of the catalogue can be picked, so another match goes to the grid.
                    step = devices.value.firstOrNull { it.id == id }?.let { OnboardStep.Detected(it.id) } ?: OnboardStep.Select
                }
                // Shown for as long as the effect above is running.
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    ShellSpinner(color = ShellAccent)
                    Text("Looking for your watch...", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
                }
            }
            is OnboardStep.Detected -> DetectedStep(s.id, devices.value, { choose(s.id) }, { step = OnboardStep.Select }, watchName)
            // choose is passed straight through as the grid's pick callback, so a tap hands over
            // the tapped model's id.
            OnboardStep.Select -> SelectStep(devices.value, choose)
        }
    }
}

/** The model [id] matched for the watch [watchName]: [onConfirm] picks it, [onOther] opens the grid. */
@Composable
private fun DetectedStep(id: String, devices: List<OnboardDevice>, onConfirm: () -> Unit, onOther: () -> Unit, watchName: String) {
    // The model is looked up again in devices; if id is missing, only the two buttons show. The
    // card and "That's My Watch" both confirm.
    Column(
        Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Is this your watch?", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // This is the name the paired watch reported, not the catalogue model's name.
        Text("Connected to \"$watchName\"", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp, textAlign = TextAlign.Center)
        // The card's callback receives an id as in the grid, but it is ignored here because the id
        // is already known.
        devices.firstOrNull { it.id == id }?.let { DeviceCard(it, { onConfirm() }, true) }
        Text(
            "That's My Watch",
            color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(CircleShape).background(Color.White).clickable(onClick = onConfirm)
                .padding(horizontal = 24.dp, vertical = 12.dp),
        )
        // Only switches to the grid; nothing is saved until a model or Skip is chosen there.
        Text(
            "Choose Another",
            color = ShellAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onOther).padding(horizontal = 24.dp, vertical = 12.dp),
        )
    }
}

/** The grid of models, the most popular first and the generic Wear OS entry last; a tap picks one, Skip picks none. */
@Composable
private fun SelectStep(devices: List<OnboardDevice>, onPick: (String) -> Unit) {
    // sortedBy puts rank 1 before rank 2, so ranks 3, 1, 2 show as 1, 2, 3.
    val popular = devices.filter { it.popular != null }.sortedBy { it.popular }
    val wear = devices.filter { it.id == "wear_os_smartwatch" }
    // others leaves out the generic Wear OS id so that entry can be placed after every unranked
    // model.
    val others = devices.filter { it.popular == null && it.id != "wear_os_smartwatch" }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Select Your Watch", Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Skip sends an empty id, which names no model, so no watch is picked.
            Text(
                "Skip",
                Modifier.clip(CircleShape).clickable { onPick("") }.padding(horizontal = 12.dp, vertical = 8.dp),
                color = ShellAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows: a 360 dp
        // screen less 32 dp padding leaves 328 dp, which fits two.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Consecutive items blocks render as one continuous grid, in this order.
            items(popular) { DeviceCard(it, onPick, false) }
            items(others) { DeviceCard(it, onPick, false) }
            items(wear) { DeviceCard(it, onPick, false) }
        }
    }
}
