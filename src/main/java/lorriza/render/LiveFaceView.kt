package lorriza.render

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.TimeZone
import kotlin.math.hypot
import lorriza.render.WMRender.nativeCreate
import lorriza.render.WMRender.nativeDashMaps
import lorriza.render.WMRender.nativeDestroy
import lorriza.render.WMRender.nativeExecLua
import lorriza.render.WMRender.nativeFlashHotspots
import lorriza.render.WMRender.nativeLayerOffset
import lorriza.render.WMRender.nativeReloadXml
import lorriza.render.WMRender.nativeRender
import lorriza.render.WMRender.nativeResize
import lorriza.render.WMRender.nativeScroll
import lorriza.render.WMRender.nativeSelect
import lorriza.render.WMRender.nativeSelected
import lorriza.render.WMRender.nativeSet24h
import lorriza.render.WMRender.nativeSetAmbient
import lorriza.render.WMRender.nativeSetShape
import lorriza.render.WMRender.nativeSetUColor
import lorriza.render.WMRender.nativeSetUtcOffset
import lorriza.render.WMRender.nativeSound
import lorriza.render.WMRender.nativeStartIntro
import lorriza.render.WMRender.nativeTakeEvents
import lorriza.render.WMRender.nativeTap
import lorriza.render.WMRender.nativeTouch
import lorriza.render.WMRender.nativeUnsupported

/**
 * The watch-face renderer on a TextureView.
 *
 * Native calls all happen on one HandlerThread; the UI thread only sets up
 * the surface and receives callbacks.
 */
class LiveFaceView(
    context: Context,
    watchPath: String? = null,
    private val onFirstFrame: () -> Unit = {},
) : TextureView(context), TextureView.SurfaceTextureListener {
    /** Face directory; a change starts the engine once the surface is ready. */
    var watchPath: String? = watchPath
        set(value) {
            if (field != value) {
                field = value
                // The start is posted, not run inline, because the engine lives on the render
                // thread; with no surface yet, handler is null and onSurfaceTextureAvailable
                // starts it later.
                handler?.post { startIfReady() }
            }
        }

    /** Preview-mode time override (hour and minute; seconds stay real); null = real clock. */
    var frozenAt: LocalTime? = null

    /** Preview date, like frozenAt's time: null = the real calendar. */
    var previewDate: LocalDate? = null

    /** User manual 12/24 for the settings preview (null = app setting or system). */
    var force24h: Boolean? = null
        set(v) {
            field = v
            // This call is posted to the render thread and applies only once an engine exists;
            // startIfReady applies the value otherwise.
            handler?.post { if (v != null && handle != 0L) nativeSet24h(handle, v) }
        }

    var interactive = false
    var shape: String? = null
    var plugin: Boolean = false
        set(v) {
            // Plugin mode forces interactive on so face events are handled; turning plugin off
            // leaves interactive as it was.
            field = v; if (v) interactive = true
        }
    var zoom: Triple<Float, Float, Float> = Triple(1f, 0f, 0f)
        set(value) {
            field = value
            scaleX = value.first; scaleY = value.first
            translationX = value.second; translationY = value.third
            onZoom?.invoke(value.first, value.second, value.third) // UI sync
        }
    /** Canvas zoom+pan changed — called on every zoom update; the view itself
     *  only drives scaleX/Y + translationX/Y. */
    var onZoom: ((Float, Float, Float) -> Unit)? = null
    private var introPlayed = false
    /** Entrance animation, started once from the render thread. */
    var intro: Boolean = false
    var onLoaded: ((List<String>) -> Unit)? = null
    var editable = false
    private var downX = 0f
    private var downY = 0f
    private var dragged = false
    private var scrolling = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /** The canvas's UCOLOR, forwarded to the engine. */
    var ucolor: Int? = null
        set(value) {
            field = value
            handler?.post { if (handle != 0L && value != null) nativeSetUColor(handle, value) }
        }
    /** UI-thread hook for the face's input:/dropdown:/action: event lines. */
    var onPluginEvent: ((String) -> Unit)? = null
    /** Receives the engine's Dash-Maps payload after each frame, on the UI thread. */
    @Volatile var onDashMaps: ((String) -> Unit)? = null
    /** Plugin mode: a tap hit something tappable in the engine. */
    var onTapHit: (() -> Unit)? = null
    /** Plugin mode: a tap hit nothing (or the engine isn't running). */
    var onTapMiss: (() -> Unit)? = null

    /** Canvas editor: the selected layer index, forwarded into the engine. */
    var selectedLayer: Int = -1
        set(value) {
            field = value
            handler?.post { if (handle != 0L) nativeSelect(handle, value) }
        }

    /** Editor: a drag's accumulated pixel offset for the selected layer,
     *  reported on finger-up. */
    var onDragEnd: ((index: Int, dx: Float, dy: Float) -> Unit)? = null

    private var pendingXml: Pair<String, String>? = null
    fun reload(xml: String, dir: String) {
        pendingXml = xml to dir
        handler?.post { applyPendingXml() }
    }

    private fun applyPendingXml() {
        val p = pendingXml ?: return
        // pendingXml is kept when the engine is not yet created, and only the latest reload
        // survives because each call overwrites it.
        if (handle == 0L) return // not started yet — startIfReady() picks it up
        pendingXml = null
        nativeReloadXml(handle, p.first, p.second)
    }

    /** Back to 1× with no pan. */
    fun resetZoom() { zoom = Triple(1f, 0f, 0f) }

    /** Sends a tap to the engine; a returned action goes to onAction on the
     *  UI thread. */
    fun tap(
        x: Float,
        y: Float,
        onAction: ((String) -> Unit)? = null,
    ) {
        handler?.post {
            if (handle == 0L) return@post
            val r = nativeTap(handle, x, y)
            // The action string is handed back to the UI thread; a null result or no callback
            // drops it.
            if (r != null && onAction != null) post { onAction(r) }
        }
    }

    /** Runs a Lua snippet in this face's engine. */
    fun runLua(code: String) {
        handler?.post { if (handle != 0L) nativeExecLua(handle, code) }
    }

    private fun pluginTouch(e: MotionEvent): Boolean {
        val x = e.x
        val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                dragged = false
                scrolling = false
                handler?.post {
                    if (handle != 0L) {
                        // The engine's answer decides whether later moves and the release are
                        // forwarded as a scroll; it is written on the render thread and read there
                        // by the later posts.
                        scrolling = nativeScroll(handle, 0, x, y)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Plugin taps use a fixed 12 px threshold rather than the system touch slop used
                // in editor mode.
                if (hypot(x - downX, y - downY) > 12f) dragged = true
                handler?.post { if (handle != 0L && scrolling) nativeScroll(handle, 1, x, y) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val isTap = !dragged && e.actionMasked == MotionEvent.ACTION_UP
                val hit = handler?.post {
                    if (handle == 0L) {
                        if (isTap) post { onTapMiss?.invoke() }
                        return@post
                    }
                    if (scrolling) nativeScroll(handle, 2, x, y)
                    scrolling = false
                    if (isTap) {
                        val matched = nativeTap(handle, x, y) != null
                        post {
                            if (matched) onTapHit?.invoke() else onTapMiss?.invoke()
                        }
                    }
                }
                // post returns null when there is no handler, and false if its looper is quitting,
                // so with no render thread a tap is still reported as a miss on the UI thread.
                if (hit == null && isTap) onTapMiss?.invoke()
            }
        }
        return true
    }

    private fun faceEvents(ev: String) {
        for (line in ev.lines()) {
            when {
                line.startsWith("input:") ->
                    onPluginEvent?.let { post { it(line) } }
                line.startsWith("dropdown:") ->
                    onPluginEvent?.let { post { it(line) } }
                line.startsWith("action:") ->
                    onPluginEvent?.let { post { it(line) } }
                line.startsWith("vibrate:") -> {
                    // Two zeros are appended so a missing count or duration reads as 0 and the
                    // line is ignored; unparseable fields also become 0.
                    val p = line.removePrefix("vibrate:").split(':').map { it.toLongOrNull() ?: 0L } + listOf(0L, 0L)
                    val ms = p[0]
                    val count = p[1]
                    if (ms > 0 && count >= 1) {
                        post { vibrate(ms, count.toInt()) }
                    }
                }
                line.startsWith("speak:") -> {
                    val text = line.removePrefix("speak:")
                    post { Speech.say(context, text) }
                }
                line.startsWith("sfx:") -> {
                    val path = line.removePrefix("sfx:")
                    // faceEvents runs on the render thread, so the sound bytes are fetched here
                    // and only playback moves to the UI thread.
                    val bytes = nativeSound(handle, path) ?: continue
                    post { playSound(path, bytes) }
                }
            }
        }
    }

    private fun vibrate(
        ms: Long,
        count: Int,
    ) {
        val v =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
        // Count is held between 1 and 20 pulses, so the pattern is at most 40 entries.
        val times = count.coerceIn(1, 20)
        // The waveform starts with a 0 ms delay, then alternates ms on and ms off, e.g. ms 100 and
        // count 2 give [0, 100, 100, 100]; -1 means no repeat.
        val pattern = LongArray(times * 2) { i -> if (i == 0) 0 else ms }
        runCatching {
            v?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }

    private fun playSound(
        path: String,
        bytes: ByteArray,
    ) {
        // Cached by path hash and byte length, so an existing file is reused rather than
        // rewritten; different bytes of equal length under the same hash would reuse the old file.
        val f = File(context.cacheDir, "wm-sfx/${path.hashCode()}-${bytes.size}.mp3")
        if (!f.exists()) {
            runCatching {
                f.parentFile?.mkdirs()
                f.writeBytes(bytes)
            }
        }
        runCatching {
            MediaPlayer().apply {
                setDataSource(f.path)
                // The player releases itself on completion or error, so nothing here keeps a
                // reference to it.
                setOnPreparedListener { it.start() }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    true
                }
                setOnCompletionListener { it.release() }
                prepareAsync()
            }
        }
    }

    /** Asks the engine to flash its tappable hotspots. */
    fun flashHotspots() {
        handler?.post { if (handle != 0L) nativeFlashHotspots(handle) }
    }

    /** A touch point (canvas coords, engine-local) mapped to screen px
     *  under the current zoom. */
    private fun screenPoint(e: MotionEvent, i: Int): Pair<Float, Float> {
        val s = zoom.first
        // Raw coordinates exist only for the first pointer, so other pointers are placed from
        // their view-local distance to pointer 0, scaled by the current zoom into screen pixels.
        return (e.rawX + (e.getX(i) - e.getX(0)) * s) to (e.rawY + (e.getY(i) - e.getY(0)) * s)
    }

    /** The View's fixed visual centre (set transforms don't move it). */
    private fun screenCentre(e: MotionEvent): Pair<Float, Float> {
        val (s, tx, ty) = zoom
        // Derives the untransformed view centre in screen space from pointer 0, removing the
        // current translation and scale so it stays fixed while zoom changes.
        return ((e.rawX - tx) - (e.getX(0) - width / 2f) * s) to ((e.rawY - ty) - (e.getY(0) - height / 2f) * s)
    }

    /** (Re)capture the pinch baseline from pointers a,b — the anchor is
     *  what sits between the fingers *now*. */
    private fun pinchFrom(
        e: MotionEvent,
        a: Int,
        b: Int,
    ) {
        val (ax, ay) = screenPoint(e, a)
        val (bx, by) = screenPoint(e, b)
        startScale = zoom.first
        startTx = zoom.second
        startTy = zoom.third
        startFx = (ax + bx) / 2
        startFy = (ay + by) / 2
        // Span is floored at 1 px so the scale ratio in ACTION_MOVE never divides by zero when
        // both fingers coincide.
        startSpan = hypot((ax - bx).toDouble(), (ay - by).toDouble()).toFloat().coerceAtLeast(1f)
    }

    /** Editor touch (canvas mode) — two-finger pinch zooms + pans the
     *  whole canvas view (scaleX/Y + translationX/Y); a drag moves the
     *  selected layer (committed on finger-up); a tap just selects. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (plugin) return pluginTouch(event)
        if (!editable) return super.onTouchEvent(event)
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    if (!pinching) {
                        // A press that already started one-finger dragging
                        // gets un-touched so it never becomes a layer drag.
                        handler?.post {
                            if (handle != 0L) {
                                // Moving back to the press point and then releasing ends the
                                // engine's one-finger touch with no net layer movement.
                                nativeTouch(handle, 1, downX, downY, 0f)
                                nativeTouch(handle, 2, 0f, 0f, 0f)
                            }
                        }
                        pinching = true
                    }
                    pinchFrom(event, 0, 1)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When one of three pointers lifts, the baseline is recaptured from the two that
                // remain so the zoom does not jump.
                if (pinching && event.pointerCount == 3) {
                    (0 until 3).filter { it != event.actionIndex }.let { pinchFrom(event, it[0], it[1]) }
                }
            }
            MotionEvent.ACTION_DOWN -> {
                pinching = false
                dragged = false
                downX = x
                downY = y
                handler?.post {
                    if (handle == 0L) return@post
                    nativeTouch(handle, 0, x, y, 0f)
                    val sel = nativeSelected(handle)
                    post {
                        selectedLayer = sel
                        onSelect?.invoke(sel)
                    }
                }
            }
            MotionEvent.ACTION_MOVE ->
                when {
                    pinching -> {
                        if (event.pointerCount >= 2) {
                            val (ax, ay) = screenPoint(event, 0)
                            val (bx, by) = screenPoint(event, 1)
                            val span = hypot((ax - bx).toDouble(), (ay - by).toDouble()).toFloat()
                            // Zoom is held between 1× and 6× relative to the baseline captured in
                            // pinchFrom.
                            val scale = (startScale * span / startSpan).coerceIn(1f, 6f)
                            val (cx, cy) = screenCentre(event)
                            // Keep the fingers' midpoint over its start point.
                            // Pan is clamped so the canvas can't drift
                            // out of view.
                            val maxX = width * (scale - 1) / 2
                            val maxY = height * (scale - 1) / 2
                            zoom =
                                Triple(
                                    scale,
                                    ((ax + bx) / 2 - cx - (startFx - cx - startTx) * scale / startScale).coerceIn(-maxX, maxX),
                                    ((ay + by) / 2 - cy - (startFy - cy - startTy) * scale / startScale).coerceIn(-maxY, maxY),
                                )
                        }
                    }
                    dragged || hypot(x - downX, y - downY) > touchSlop -> {
                        dragged = true
                        handler?.post { if (handle != 0L) nativeTouch(handle, 1, x, y, 0f) }
                    }
                }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP,
            -> {
                if (pinching) {
                    pinching = false
                    // Snap a near-1× zoom back to the base.
                    if (zoom.first < 1.05f) resetZoom()
                } else {
                    // dragged is captured now because the next ACTION_DOWN may reset it before
                    // this block runs on the render thread.
                    val wasDragged = dragged
                    handler?.post {
                        if (handle == 0L) return@post
                        nativeTouch(handle, 2, 0f, 0f, 0f)
                        val sel = nativeSelected(handle)
                        if (wasDragged && sel >= 0) {
                            // Offset packs two float bit patterns: dx high, dy low.
                            val off = nativeLayerOffset(handle, sel)
                            // The upper 32 bits carry dx and the lower 32 bits dy, each as raw
                            // float bits; a zero offset in both is not reported.
                            val dx = Float.fromBits((off ushr 32).toInt())
                            val dy = Float.fromBits(off.toInt())
                            if (dx != 0f || dy != 0f) post { onDragEnd?.invoke(sel, dx, dy) }
                        }
                    }
                }
            }
        }
        return true
    }

    private var handle = 0L
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var surface: Surface? = null
    private var running = false

    /** Frame-loop gate: while false no frames are rendered; turning it back
     *  on restarts the loop. */
    var rendering = true
        set(value) {
            if (field != value) {
                field = value
                handler?.post {
                    if (value && running) {
                        // Removing any queued frame before posting keeps exactly one loop running
                        // when rendering flips off and back on quickly.
                        handler?.removeCallbacks(frame)
                        handler?.post(frame)
                    }
                }
            }
        }

    /** Gesture latch: a pinch must survive its second pointer going up. */
    private var pinching = false
    private var startScale = 1f
    private var startSpan = 1f
    private var startFx = 0f
    private var startFy = 0f
    private var startTx = 0f
    private var startTy = 0f
    private var frames = 0

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    // Tilt sensing runs while the view is attached.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PhoneTilt.start(context)
    }

    override fun onDetachedFromWindow() {
        PhoneTilt.stop()
        super.onDetachedFromWindow()
    }

    private val frame =
        object : Runnable {
            override fun run() {
                // A stale frame left in the queue after teardown or with rendering off returns
                // here without reposting, which ends the loop.
                if (!running || handle == 0L || !rendering) return
                if (intro && !introPlayed) {
                    introPlayed = true
                    nativeStartIntro(handle)
                }
                val now = LocalDateTime.now()
                val sec =
                    frozenAt?.let { fz ->
                        (fz.toSecondOfDay() / 60) * 60 + (now.toLocalTime().toNanoOfDay() / 1_000_000_000.0) % 60
                    }
                        ?: (now.toLocalTime().toNanoOfDay() / 1_000_000_000.0)
                val d = previewDate ?: now.toLocalDate()
                // dayOfWeek.value runs Monday 1 to Sunday 7, so % 7 maps Sunday to 0 and leaves
                // Monday to Saturday as 1 to 6.
                nativeRender(handle, sec, d.dayOfMonth, d.dayOfWeek.value % 7, d.monthValue)
                nativeTakeEvents(handle)?.let { ev ->
                    // Face events are only handled in interactive mode.
                    if (interactive) faceEvents(ev)
                }
                // Dash-Maps payload, fetched only when someone listens.
                onDashMaps?.let { forward ->
                    val maps = nativeDashMaps(handle)
                    post { forward(maps) }
                }
                // onFirstFrame fires once, after the second rendered frame rather than the first;
                // frames is never reset, so a later surface does not fire it again.
                if (++frames == 2) post(onFirstFrame)
                // The frame reposts itself, giving a continuous loop paced by how long each render
                // takes; it stops when running, handle or rendering fails the check at the top.
                handler?.post(this)
            }
        }

    override fun onSurfaceTextureAvailable(
        st: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        if (!WMRender.available) return
        surface = Surface(st)
        val t = HandlerThread("live-face").also(HandlerThread::start)
        thread = t
        val renderHandler = Handler(t.looper)
        handler = renderHandler
        renderHandler.post { startIfReady() }
    }

    // Runs on the render thread and is reached from both surface creation and a watchPath change;
    // the engine starts only once both a path and a surface exist, and the handle check prevents a
    // second engine.
    private fun startIfReady() {
        val wp = watchPath ?: return
        val surf = surface ?: return
        if (handle != 0L) return
        handle = nativeCreate(surf, wp, WMRender.BACKEND_VULKAN)
        // A zero handle means creation failed; running stays false and no frame is ever posted.
        if (handle == 0L) return
        shape?.let { nativeSetShape(handle, it) }
        // Precedence for 12/24 is the preview override, then the app-wide setting, then the system
        // setting.
        nativeSet24h(handle, force24h ?: appUses24h ?: DateFormat.is24HourFormat(context))
        // Device UTC offset in minutes.
        nativeSetUtcOffset(handle, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
        ucolor?.let { nativeSetUColor(handle, it) }
        if (ambient) nativeSetAmbient(handle, true)
        // Applies an XML reload that arrived before the engine existed.
        applyPendingXml()
        // Replay the editor's selection only when there is one to restore.
        if (selectedLayer >= 0) nativeSelect(handle, selectedLayer)
        // running is set only after all setup calls so the first frame sees a fully configured
        // engine.
        running = true
        onLoaded?.let { cb ->
            val unsupported = nativeUnsupported(handle).lines().filter { it.isNotBlank() }
            post { cb(unsupported) }
        }
        handler?.post(frame)
    }

    /** Editor: the layer index a press selected. */
    var onSelect: ((Int) -> Unit)? = null

    /** Ambient/AOD mode, forwarded to the engine. */
    var ambient = false
        set(value) {
            if (field == value) return
            field = value
            handler?.post { if (handle != 0L) nativeSetAmbient(handle, value) }
        }

    override fun onSurfaceTextureSizeChanged(
        st: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        handler?.post { if (handle != 0L) nativeResize(handle, width, height) }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val h = handler
        val t = thread
        val s = surface
        // Fields are cleared on the UI thread first so later setters and touches find a null
        // handler and post nothing to a quitting thread.
        handler = null
        thread = null
        surface = null
        // With no handler the render thread never started, so no engine exists and only the
        // Surface needs releasing; returning true lets the framework release the texture.
        if (h == null) {
            s?.release()
            return true
        }
        // Teardown is queued behind any pending frame or native call on the render thread, so no
        // native call can run after nativeDestroy and handle is zeroed before the thread quits.
        h.post {
            running = false
            if (handle != 0L) nativeDestroy(handle)
            handle = 0L
            s?.release()
            // The SurfaceTexture is released here, after nativeDestroy, so the engine never draws
            // into a released texture; returning true instead would let the framework free it
            // while this block may still be pending.
            st.release()
            t?.quitSafely()
        }
        // The texture is released on the render thread above, so report false.
        return false
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    companion object {
        /** App-wide 12/24 setting; null = follow the system. */
        @JvmStatic
        var appUses24h: Boolean? = null
    }
}
