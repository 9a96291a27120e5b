/*
 * Wraps setHex as a one-argument function value, so a hex string can be passed wherever a (String)
 * -> Unit is expected. The preview callback and the hex, hue, saturation and value states are
 * captured when it is built.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class PickerHexFunction(
    private val onPreview: (String) -> Unit,
    private val hexState: MutableState<String>,
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
    private val valueState: MutableFloatState,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "setHex", "StudioColourPickerSheet\$setHex(Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableFloatState;Landroidx/compose/runtime/MutableFloatState;Landroidx/compose/runtime/MutableFloatState;Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Forwards the string unchanged; every other argument comes from the fields.
     */
    override fun invoke(hex: String) {
        setHex(onPreview, hexState, hueState, satState, valueState, hex)
    }
}
