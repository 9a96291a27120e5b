/*
 * Hosts a native 3D carousel renderer on its own HandlerThread while the UI thread runs the scroll
 * animation and touch handling. A Choreographer callback moves pos toward target with a time-based
 * spring and publishes the result through the volatile drawPos, which the render thread's
 * self-reposting frame loop hands to the renderer. Touches decide between dragging, tapping and
 * giving up to a vertical scroll. Surface creation starts the thread and native handle, and
 * destruction queues teardown on that same thread, which the next creation joins before building a
 * new handle.
 */
package lorriza.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Horizontally scrollable run of 3D watches drawn by one native renderer. The position tracks
 * the finger while dragging (the render thread reads [drawPos]); on release a spring settles on
 * the nearest slot, projected ahead by the finger velocity. Tapping the centered watch calls
 * [onTap]; tapping another one scrolls to it.
 */
class CarouselView(context: Context) :
    TextureView(context), TextureView.SurfaceTextureListener {

    /**
     * Receives the index of the watch tapped while it is the current target slot.
     */
    var onTap: ((Int) -> Unit)? = null
    /**
     * Fired from the frame tick only when the rounded, clamped position changes slot.
     */
    var onIndex: ((Int) -> Unit)? = null
    /** Continuous center position, in slots. */
    var onPosition: ((Float) -> Unit)? = null

    /**
     * Native renderer handle, created, used and zeroed on the render thread; 0 means no renderer,
     * and every native call checks for it.
     */
    private var handle = 0L
    private var thread: HandlerThread? = null
    // Render thread still finishing its teardown; the next one waits for it to exit.
    private var retiring: HandlerThread? = null
    private var handler: Handler? = null
    private var surface: Surface? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    // state machine: position advances toward target by a time-based spring
    private var pos = 0f          // logical center, in slots
    @Volatile private var drawPos = 0f  // what the render frame uses
    private var target = 0f
    private var reported = 0
    private var ticking = false
    private var lastFrame = 0L

    // gesture
    private var downX = 0f
    private var downY = 0f
    private var dragFrom: Float? = null
    private var gaveUp = false
    private var velocity: VelocityTracker? = null
    /**
     * One slot spans 36% of the view width, at least 1px so drag math never divides by zero; for a
     * 1000px view that is 360px.
     */
    private val slotWidth get() = (width * 0.36f).coerceAtLeast(1f)

    private var watches: List<BattleView.Watch?> = emptyList()
    /**
     * Render-thread copy of what the native side currently holds, so apply only sends the slots
     * that changed.
     */
    private var shown: MutableList<BattleView.Watch?> = mutableListOf()

    init {
        setSurfaceTextureListener(this)
        isOpaque = false
    }

    /** Show exactly this run. */
    fun show(row: List<BattleView.Watch?>) {
        // Copied so later changes to the caller's list cannot affect what the render thread
        // applies; with no handler yet, the list is still stored and applied once the surface
        // arrives.
        val list = row.toList()
        watches = list
        handler?.post { apply(list) }
    }

    fun jump(index: Int) {
        val p = index.coerceAtLeast(0).toFloat()
        // Places everything at the index at once, with no spring; setting reported keeps onIndex
        // from firing for this move.
        pos = p; target = p; reported = p.toInt(); drawPos = p
    }

    fun scroll(index: Int) {
        target = index.coerceIn(0, (watches.size - 1).coerceAtLeast(0)).toFloat()
    }

    private fun apply(row: List<BattleView.Watch?>) {
        val h = handle
        if (h == 0L) return
        if (shown.size != row.size) {
            // Resizes the native slot count, then truncates shown or pads it with nulls; for
            // example, 3 shown and 5 incoming keeps 3 and adds 2 nulls, so every new slot counts
            // as changed.
            WMRender.nativeCarouselCount(h, row.size)
            shown = (shown.take(row.size) + List((row.size - shown.size).coerceAtLeast(0)) { null }).toMutableList()
        }
        row.forEachIndexed { i, w ->
            if (w == shown[i]) return@forEachIndexed
            shown[i] = w
            if (w == null) WMRender.nativeCarouselClear(h, i)
            else WMRender.nativeCarouselSet(h, i, w.modelPath, w.apple, w.facePath, w.shape, w.strapRgb)
        }
    }

    // ---- animation (choreographer-driven while the surface is live)

    private val frame = object : Runnable {
        override fun run() {
            if (handle == 0L) return
            WMRender.nativeCarouselPos(handle, drawPos)
            WMRender.nativeBattleRender(handle)
            // Reposts itself with no delay, so the render thread draws continuously until teardown
            // zeroes handle on this same thread.
            Handler(Looper.myLooper()!!).post(this)
        }
    }

    private val tick = object : Choreographer.FrameCallback {
        override fun doFrame(now: Long) {
            if (!ticking) return
            // The first frame after starting gets dt 0, and gaps are capped at 0.1s so a stall
            // cannot overshoot.
            val dt = if (lastFrame == 0L) 0f else ((now - lastFrame) / 1e9f).coerceAtMost(0.1f)
            lastFrame = now
            if (dragFrom == null) {
                // Frame-rate independent easing: at 60fps dt is about 0.0167, so k is about 0.17
                // and each frame closes about 17% of the remaining gap.
                val k = 1f - exp(-11f * dt)
                pos += (target - pos) * k
                // Snaps once within 0.001 slot so the exponential approach actually ends.
                if (abs(target - pos) < 0.001f) pos = target
            }
            val idx = pos.roundToInt().coerceIn(0, (watches.size - 1).coerceAtLeast(0))
            if (idx != reported) { reported = idx; onIndex?.invoke(idx) }
            onPosition?.invoke(pos)
            drawPos = pos
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun startTicking() {
        if (ticking) return
        ticking = true
        lastFrame = 0
        Choreographer.getInstance().postFrameCallback(tick)
    }

    private fun stopTicking() {
        ticking = false
        Choreographer.getInstance().removeFrameCallback(tick)
    }

    // ---- gestures

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                dragFrom = null; gaveUp = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocity?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (dragFrom == null && !gaveUp) {
                    // Commits to a drag only when horizontal travel beats the touch slop and the
                    // vertical travel; resetting downX makes the drag start from here without a
                    // jump.
                    if (abs(dx) > slop && abs(dx) > abs(dy)) {
                        // commit horizontally, starting from the current position
                        dragFrom = pos
                        downX = ev.x
                        // Stops scrolling parents from stealing the rest of this gesture.
                        parent?.requestDisallowInterceptTouchEvent(true)
                    } else if (abs(dy) > slop) {
                        gaveUp = true // vertical: neither drag nor tap
                    }
                }
                dragFrom?.let { base ->
                    var over = base - (ev.x - downX) / slotWidth
                    val hi = (watches.size - 1).coerceAtLeast(0).toFloat()
                    // rubber band past the ends
                    if (over < 0f) over /= 3f
                    else if (over > hi) over = hi + (over - hi) / 3
                    pos = over; target = over
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocity?.addMovement(ev)
                val dragging = dragFrom != null
                if (dragging) {
                    velocity?.computeCurrentVelocity(1000)
                    val vx = velocity?.xVelocity ?: 0f
                    dragFrom = null
                    // momentum: project the stop a fraction of a second ahead
                    val projected = pos - (vx / slotWidth) * 0.25f
                    target = projected.roundToInt()
                        .coerceIn(0, (watches.size - 1).coerceAtLeast(0)).toFloat()
                    parent?.requestDisallowInterceptTouchEvent(false)
                } else if (ev.actionMasked == MotionEvent.ACTION_UP && !gaveUp) {
                    tapped(ev.x, ev.y)
                }
                velocity?.recycle(); velocity = null
            }
        }
        return true
    }

    private fun tapped(x: Float, y: Float) {
        val h = handler ?: return
        h.post {
            val hh = handle
            if (hh == 0L) return@post
            // The hit test runs on the render thread, where the handle lives; the result goes back
            // to the UI thread through View.post.
            val idx = WMRender.nativeCarouselHit(hh, x, y)
            if (idx < 0) return@post
            post {
                // Only the watch at the current target slot triggers onTap; any other hit just
                // becomes the new target.
                if (idx == target.roundToInt()) onTap?.invoke(idx) else target = idx.toFloat()
            }
        }
    }

    // ---- surface lifecycle

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        if (!WMRender.available) return
        val s = Surface(st)
        surface = s
        val t = HandlerThread("carousel-3d").apply { start() }
        thread = t
        // Captured now so the render thread applies the list as it was when the surface arrived.
        val watchesNow = watches
        val prev = retiring; retiring = null
        handler = Handler(t.looper).also { hnd ->
            hnd.post {
                // Waits for the previous render thread to finish its teardown before creating a
                // new native renderer.
                prev?.join()
                handle = WMRender.nativeBattleCreate(s, WMRender.BACKEND_VULKAN)
                if (handle != 0L) { apply(watchesNow); hnd.post(frame) }
            }
        }
        startTicking()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        handler?.post { if (handle != 0L) WMRender.nativeBattleResize(handle, w, h) }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        stopTicking()
        val h = handler; val t = thread; val s = surface
        handler = null; thread = null; surface = null
        retiring = t
        // No renderer was started, for example when WMRender is unavailable, so the surface is
        // released here and TextureView may release the texture.
        if (h == null) { s?.release(); return true }
        h.post {
            // Runs after any queued frame and apply work; clearing shown makes the next renderer
            // receive every slot again.
            if (handle != 0L) WMRender.nativeBattleDestroy(handle)
            handle = 0L; shown = mutableListOf()
            s?.release()
            st.release()
            t?.quitSafely()
        }
        // Returning false leaves releasing the SurfaceTexture to this code, which does it above
        // after the native renderer is destroyed.
        return false
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
