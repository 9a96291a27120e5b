package slide.watchFrenzy.nativeshell

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Forwards a pick from the sport picker sheet to `SportPickerSheet$pick` with the captured sheet state. */
internal class SportPickerSheetPicker2(
    private val scope: CoroutineScope,
    private val failed: MutableState<String>,
    private val busy: MutableState<String>,
    private val context: Context,
    private val haptics: Haptics,
    private val onPicked: () -> Unit,
) : (Long?, Long?) -> Unit {
    /**
     * Both ids may be null and pass through unchanged; this class is identical to
     * SportPickerSheetPicker1 and forwards the same captured state.
     */
    override fun invoke(first: Long?, second: Long?) {
        `SportPickerSheet$pick`(scope, failed, busy, context, haptics, onPicked, first, second)
    }
}
