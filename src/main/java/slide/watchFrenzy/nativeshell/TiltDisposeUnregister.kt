/*
 * Compose dispose result that detaches one tilt listener from the given sensor manager when the
 * effect leaves composition.
 */
package slide.watchFrenzy.nativeshell

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

/** Unregister the tilt listener on dispose. */
internal class TiltDisposeUnregister(
    private val sm: SensorManager,
    private val l: TiltListener,
) : DisposableEffectResult {
    /**
     * Stops sensor event delivery to this listener.
     */
    override fun dispose() = sm.unregisterListener(l)
}
