/*
 * Wraps Compose state holders in small read and write functions and supplies helpers for UI
 * lambdas. The accessors only get or set the value of the MutableState passed in and keep no state
 * of their own. The other helpers launch a view intent for a URI and derive a graphics layer's
 * translation and alpha from a scroll offset and a height in pixels.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

// ---- State accessors ----
private fun readProfile(state: MutableState<Profile?>): Profile? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting value on a MutableState notifies Compose, so composables that read this state recompose
 * after the write.
 */
fun writeFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readCount10(state: MutableState<Int>): Int = state.value

fun writeCount11(state: MutableState<Int>, value: Int) { state.value = value }

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag29(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ---- Lambda helpers ----
// Opens the given URI in an external viewer; failures are captured in the Result.
private fun openUri(context: Context, uri: String): Result<Unit> = runCatching {
    // Uri.parse does not validate the string; if no activity can handle the intent, startActivity
    // throws and the Result holds that exception instead of it reaching the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}

// Moves the layer up by half the scroll offset, capped at twice the height.
private fun translateGraphicsLayer(heightPx: Float, offsetYState: State<Float>, layer: GraphicsLayerScope) = with(layer) {
    // With heightPx 100, an offset of 80 gives translationY -40, and any offset above 200 stops at
    // -100.
    translationY = -minOf(readFloat(offsetYState), heightPx * 2) * 0.5f
}

// Fades the layer in with the scroll offset, reaching 0.8 alpha at 1.5 times the height.
private fun fadeGraphicsLayer(heightPx: Float, offsetYState: State<Float>, layer: GraphicsLayerScope) = with(layer) {
    // With heightPx 100, an offset of 75 gives 75 / 150 times 0.8, an alpha of 0.4; offsets of 150
    // or more hold it at 0.8.
    alpha = 0.8f * (minOf(readFloat(offsetYState), heightPx * 1.5f) / (heightPx * 1.5f))
}
