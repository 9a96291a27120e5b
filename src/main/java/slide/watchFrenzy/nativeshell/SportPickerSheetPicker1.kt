package slide.watchFrenzy.nativeshell

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Forwards a pick from the sport picker sheet to `SportPickerSheet$pick` with the captured sheet state. */
internal class SportPickerSheetPicker1(
    private val scope: CoroutineScope,
    private val failed: MutableState<String>,
    private val busy: MutableState<String>,
    private val context: Context,
    private val haptics: Haptics,
    private val onPicked: () -> Unit,
) : (Long?, Long?) -> Unit {
    /**
     * Both ids may be null; they are passed through unchanged, so any null handling is left to the
     * pick function.
     */
    override fun invoke(first: Long?, second: Long?) {
        `SportPickerSheet$pick`(scope, failed, busy, context, haptics, onPicked, first, second)
    }
}
