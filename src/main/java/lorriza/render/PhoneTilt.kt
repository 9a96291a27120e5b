/*
 * Reference-counts start and stop so the gravity listener is registered once for any number of
 * users. Each reading is scaled to [-1, 1], taken relative to the first reading, and smoothed
 * before being pushed to the native preview as gyro_x and gyro_y. The last stop unregisters the
 * listener and resets both values to 0.
 */
package lorriza.render

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Gravity sensor turned into signed [-1, 1] tilt fed to the native preview. Reference-relative:
 * the first reading after start counts as zero. Reference-counted across start/stop calls.
 */
object PhoneTilt : SensorEventListener {
    private var manager: SensorManager? = null
    private var users = 0
    private var baseReady = false
    private var baseX = 0f
    private var baseY = 0f
    private var sx = 0.0
    private var sy = 0.0

    fun start(context: Context) {
        // The counter increments even when no sensor is found, so every start still needs a
        // matching stop.
        if (!WMRender.available || users++ > 0) return
        val m = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = m.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: return
        baseReady = false
        m.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        manager = m
    }

    fun stop() {
        if (!WMRender.available || users == 0 || --users > 0) return
        manager?.unregisterListener(this)
        manager = null
        sx = 0.0
        sy = 0.0
        WMRender.nativeSetPreview("gyro_x", 0.0)
        WMRender.nativeSetPreview("gyro_y", 0.0)
    }

    override fun onSensorChanged(e: SensorEvent) {
        // normalize by gravity and saturate
        val gx = (e.values[0] / 9.8).coerceIn(-1.0, 1.0)
        val gy = (e.values[1] / 9.8).coerceIn(-1.0, 1.0)
        if (!baseReady) {
            baseX = gx.toFloat(); baseY = gy.toFloat(); baseReady = true
        }
        val hor = (gx - baseX).coerceIn(-1.0, 1.0)
        val vert = (gy - baseY).coerceIn(-1.0, 1.0)
        // low-pass filter
        sx += (hor - sx) * 0.4
        // Each event moves the smoothed value 40% toward the new one; the vertical axis is
        // negated.
        sy += (-vert - sy) * 0.4
        WMRender.nativeSetPreview("gyro_x", sx)
        WMRender.nativeSetPreview("gyro_y", sy)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
