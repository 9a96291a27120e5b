/*
 * Shows a two-watch 3D comparison drawn by native WMRender calls on a dedicated render thread. The
 * UI thread stores the pair and selection, then posts work to that thread, where every native call
 * runs and only while the native handle is nonzero. When a surface appears, a new thread joins the
 * one still retiring, creates the native battle, pushes the pair and starts the self-reposting
 * frame loop. When the surface is destroyed, teardown and surface release are queued behind
 * pending work before the thread quits.
 */
package lorriza.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView

class BattleView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {

    /**
     * Everything sent to nativeBattleSetWatch for one side; data-class equality lets apply skip
     * resending an identical pair.
     */
    data class Watch(
        val modelPath: String,
        val apple: Boolean,
        val facePath: String,
        val shape: String,
        val strapRgb: Int,
    )

    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    // Render thread still finishing its teardown; the next one waits for it to exit.
    private var retiring: HandlerThread? = null
    /**
     * Native battle pointer; 0 means none exists yet or it was destroyed, and each posted native
     * call checks it first.
     */
    private var handle = 0L
    private var surface: Surface? = null
    private var pair: Pair<Watch, Watch>? = null
    /**
     * Last pair sent to native; teardown clears it so the next surface resends the pair.
     */
    private var shown: Pair<Watch, Watch>? = null
    private var selected = -1
    var onPick: ((Int) -> Unit)? = null

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    /**
     * With no render thread yet, the pair is only stored and is applied once the native battle is
     * created.
     */
    fun show(left: Watch, right: Watch) {
        pair = Pair(left, right)
        handler?.post { apply() }
    }

    fun select(side: Int) {
        selected = side
        handler?.post {
            if (handle != 0L) WMRender.nativeBattleSelect(handle, side)
        }
    }

    private fun apply() {
        val pair = pair ?: return
        if (handle == 0L || pair == shown) return
        shown = pair
        // Index 0 is the left watch and 1 the right.
        listOf(pair.first, pair.second).forEachIndexed { index, watch ->
            WMRender.nativeBattleSetWatch(
                handle,
                index,
                watch.modelPath,
                watch.apple,
                watch.facePath,
                watch.shape,
                watch.strapRgb
            )
        }
        // The stored selection, -1 until select is called, is reapplied after every watch change.
        WMRender.nativeBattleSelect(handle, selected)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val x = event.x
            val y = event.y
            handler?.post {
                if (handle != 0L) {
                    val hit = WMRender.nativeBattleHit(handle, x, y)
                    // A negative hit means no watch was touched; a hit is reported back on the UI
                    // thread through the view's own queue.
                    if (hit >= 0) post { onPick?.invoke(hit) }
                }
            }
        }
        return true
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Without the native renderer no handler is made, so show, select, resize and touches stay
        // no-ops.
        if (!WMRender.available) return
        val surface = Surface(st)
        this.surface = surface
        val thread = HandlerThread("battle-3d").apply { start() }
        this.thread = thread
        val prev = retiring; retiring = null
        val handler = Handler(thread.looper)
        handler.post {
            // Blocks only the new render thread, not the UI thread, until the old thread finishes
            // its teardown.
            prev?.join()
            handle = WMRender.nativeBattleCreate(surface, WMRender.BACKEND_VULKAN)
            if (handle != 0L) {
                apply()
                handler.post(frame)
            }
        }
        this.handler = handler
    }

    // Render loop: reposts itself on the render thread until the native battle is destroyed.
    private val frame = object : Runnable {
        override fun run() {
            if (handle != 0L) {
                WMRender.nativeBattleRender(handle)
                // Reposting instead of looping lets queued show, select, resize and destroy tasks
                // run between frames; once destroy zeroes the handle, the loop stops.
                Handler(Looper.myLooper()!!).post(this)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        handler?.post {
            if (handle != 0L) WMRender.nativeBattleResize(handle, width, height)
        }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val handler = this.handler
        val thread = this.thread
        val surface = this.surface
        this.handler = null
        this.thread = null
        this.surface = null
        retiring = thread
        // No handler means rendering never started, so the surface is released here and true lets
        // TextureView release the SurfaceTexture.
        if (handler == null) {
            surface?.release()
            return true
        }
        // The render thread releases the SurfaceTexture itself once native teardown is done.
        handler.post {
            if (handle != 0L) WMRender.nativeBattleDestroy(handle)
            handle = 0L
            shown = null
            surface?.release()
            st.release()
            thread?.quitSafely()
        }
        // False keeps TextureView from releasing the SurfaceTexture before the queued teardown is
        // done with it.
        return false
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
}
