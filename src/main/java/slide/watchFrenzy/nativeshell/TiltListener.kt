package slide.watchFrenzy.nativeshell

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

/** Filtered tilt: subtract slow-changing drift (lean in the hand), keep
 *  only faster wrist motion — then normalize to [-1,1]. */
internal class TiltListener(
    private val m: FloatArray,
    private val o: FloatArray,
    private val rest: Ref.ObjectRef<Offset?>,
    private val cur: Ref.ObjectRef<Offset>,
    private val tilt: MutableState<Offset>,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(m, e.values)
        SensorManager.getOrientation(m, o) // o[1] pitch, o[2] roll (rad)
        // Roll goes to x and pitch to y, so sideways tilt moves horizontally.
        val raw = Offset(o[2], o[1])
        // Running average of the raw angle: the slow drift (lean).
        val slow = rest.element?.let { it + (raw - it) * 0.015f } ?: raw
        // The first event seeds the drift with raw, so the first output is 0, not a jump.
        rest.element = slow
        // Keep only the difference from the drift, in rad -> [-1,1]
        // (so holding still = 0, tilt moves smoothly).
        val target = Offset(
            ((raw.x - slow.x) / 0.35f).coerceIn(-1f, 1f),
            ((raw.y - slow.y) / 0.35f).coerceIn(-1f, 1f),
        )
        // Light output smoothing.
        cur.element += (target - cur.element) * 0.25f
        // Each event moves output a quarter of the way: target 1 from 0 gives 0.25, then 0.4375.
        tilt.value = cur.element
    }

    /**
     * Accuracy changes are ignored; every reading is used as given.
     */
    override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
}
