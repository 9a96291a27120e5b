/*
 * Draws a one-shot confetti burst as a small particle simulation. start seeds the particles and
 * invalidates the view; each onDraw advances every particle by a fixed step, fades and draws it,
 * removes faded ones and requests another frame until none remain.
 */
package slide.watchFrenzy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.random.Random

class ConfettiView(context: Context) : View(context) {
    private val particles = mutableListOf<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var started = false

    private data class Particle(
        var x: Float,
        var y: Float,
        val vx: Float,
        var vy: Float,
        val size: Float,
        val color: Int,
        val rotation: Float,
        val rotSpeed: Float,
        var age: Float = 0f
    )

    private val colors = intArrayOf(
        Color.parseColor("#F59E0B"),
        Color.parseColor("#8B5CF6"),
        Color.parseColor("#EC4899"),
        Color.parseColor("#34D399"),
        Color.parseColor("#3B82F6"),
        Color.parseColor("#F97316")
    )

    fun start() {
        started = true
        /**
         * Before layout width and height are 0, so the 400 by 600 minimums keep the burst sized;
         * each call adds 50 more particles to any still alive.
         */
        val w = width.toFloat().coerceAtLeast(400f)
        val h = height.toFloat().coerceAtLeast(600f)
        // Burst from center-upper area
        repeat(50) {
            // With h = 600, particles start 60 px down, spread over the middle 60% of the width,
            // and rise at 90 to 270 px per simulated second.
            particles.add(
                Particle(
                    x = w * 0.2f + Random.nextFloat() * w * 0.6f,
                    y = h * 0.1f,
                    vx = (Random.nextFloat() - 0.5f) * w * 0.4f,
                    vy = -(h * 0.15f + Random.nextFloat() * h * 0.3f),
                    size = 4f + Random.nextFloat() * 6f,
                    color = colors[Random.nextInt(colors.size)],
                    rotation = Random.nextFloat() * 360f,
                    rotSpeed = (Random.nextFloat() - 0.5f) * 400f
                )
            )
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!started || particles.isEmpty()) return
        // Advances a fixed 0.016 s per frame rather than measured time; gravity uses the actual
        // view height.
        val dt = 0.016f
        val gravity = height * 0.6f

        val iter = particles.iterator()
        while (iter.hasNext()) {
            val p = iter.next()
            p.age += dt
            p.x += p.vx * dt
            p.vy += gravity * dt
            p.y += p.vy * dt
            // Fades linearly over 2.5 s of simulated age: at age 1.25 alpha is 0.5, giving paint
            // alpha 127, and a particle is removed on its 157th frame.
            val alpha = (1f - p.age / 2.5f).coerceIn(0f, 1f)
            if (alpha <= 0f) { iter.remove(); continue }

            paint.color = p.color
            paint.alpha = (alpha * 255).toInt()
            canvas.save()
            canvas.translate(p.x, p.y)
            canvas.rotate(p.rotation + p.rotSpeed * p.age)
            canvas.drawRect(-p.size, -p.size * 0.4f, p.size, p.size * 0.4f, paint)
            canvas.restore()
        }

        // Stops requesting frames once every particle has faded out.
        if (particles.isNotEmpty()) postInvalidateOnAnimation()
    }
}
