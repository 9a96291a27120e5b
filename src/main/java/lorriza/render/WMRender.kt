/*
 * Loads the native wmrender library once, when the object is first used, and exposes its JNI entry
 * points as static functions, adding only two Kotlin helpers: a warm-up starter and a locale push.
 * Most calls take a Long handle, which comes from nativeCreate or nativeBattleCreate and is passed
 * to the later calls of the same group. The snapshot, preview, evaluation and dash calls take no
 * handle. Both Kotlin helpers return early when `available` is false. Callers should check
 * `available` before calling an external directly, because an external whose library is not loaded
 * throws UnsatisfiedLinkError.
 */
package lorriza.render

import android.view.Surface
import java.nio.ByteBuffer

/**
 * Kotlin facade for the native wmrender library.
 */
object WMRender {
    /**
     * STATS_SIZE is how many floats the caller allocates for nativeStats. The two BACKEND values
     * are the `backend` argument taken by nativeCreate, nativeBattleCreate, nativeWarmUp and
     * warmUpAsync.
     */
    const val STATS_SIZE = 19
    const val BACKEND_VULKAN = 0
    const val BACKEND_GLES = 1

    /**
     * This is evaluated once, during object initialization. Only UnsatisfiedLinkError is turned
     * into false, so any other error thrown by loadLibrary propagates out of the first access to
     * WMRender.
     */
    val available: Boolean = try {
        System.loadLibrary("wmrender")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    /** Warms the native renderer on a background thread, after pushing the default locale's
     *  names to the native side. Does nothing when the library failed to load. */
    fun warmUpAsync(backend: Int = BACKEND_VULKAN) {
        if (!available) return
        // setLocale runs on the caller's thread before the warm-up thread starts, so the "locale"
        // text has been pushed before nativeWarmUp runs.
        setLocale()
        // Each call starts a new thread, and nothing here stops repeated warm-ups. The Boolean
        // returned by nativeWarmUp is discarded.
        Thread({ nativeWarmUp(backend) }, "wmrender-warmup").start()
    }

    /** Pushes the locale's language, country, weekday and month names to the native
     *  preview-text channel under the "locale" key. */
    fun setLocale(locale: java.util.Locale = java.util.Locale.getDefault()) {
        if (!available) return
        // One Calendar is shared by every names() call. It is reset on each iteration, so no field
        // left over from an earlier call carries into the next.
        val cal = java.util.Calendar.getInstance()
        fun names(pattern: String, field: Int, range: IntRange): List<String> {
            // The 'c' and 'L' pattern letters ask for stand-alone weekday and month forms, which
            // in some languages differ from the forms used inside a full date.
            val fmt = java.text.SimpleDateFormat(pattern, locale)
            return range.map { v ->
                cal.set(2024, java.util.Calendar.JANUARY, 1)
                cal.set(field, v)
                fmt.format(cal.time)
            }
        }
        // Format: line 0 = language, line 1 = country,
        //         line 2 = the language's name in that language itself,
        //         lines 3..9   = cccc (full weekday names, Sunday..Saturday),
        //         lines 10..16 = ccc  (short weekday names, same order),
        //         lines 17..23 = ccccc (narrow weekday names, same order),
        //         lines 24..35 = LLLL (full month names, January..December),
        //         lines 36..47 = LLL  (short month names, same order).
        val lines = buildList {
            add(locale.language)
            add(locale.country)
            add(locale.getDisplayLanguage(locale))
            // DAY_OF_WEEK values 1..7 are Calendar.SUNDAY..SATURDAY, which gives the Sunday-first
            // order the native side expects.
            addAll(names("cccc", java.util.Calendar.DAY_OF_WEEK, 1..7))
            addAll(names("ccc", java.util.Calendar.DAY_OF_WEEK, 1..7))
            addAll(names("ccccc", java.util.Calendar.DAY_OF_WEEK, 1..7))
            // MONTH is zero-based in Calendar, so 0..11 runs from JANUARY to DECEMBER.
            addAll(names("LLLL", java.util.Calendar.MONTH, 0..11))
            addAll(names("LLL", java.util.Calendar.MONTH, 0..11))
        }
        // The result is 3 + 3×7 + 2×12 = 48 newline-separated lines. The receiver reads them by
        // position, so adding, dropping or reordering a group shifts every index after it.
        nativeSetPreviewText("locale", lines.joinToString("\n"))
    }

    /**
     * The Long returned here is the handle taken by the handle-based calls that follow, up to
     * nativeSelected.
     */
    @JvmStatic
    external fun nativeCreate(surface: Surface?, watchPath: String, backend: Int): Long

    @JvmStatic
    external fun nativeDestroy(handle: Long)

    @JvmStatic
    external fun nativeReloadXml(handle: Long, xml: String, dir: String): Boolean

    @JvmStatic
    external fun nativeResize(handle: Long, width: Int, height: Int)

    /**
     * The caller splits the time into local seconds of the day plus day, weekday and month.
     * nativeEval receives time in the same shape.
     */
    @JvmStatic
    external fun nativeRender(
        handle: Long,
        localSeconds: Double,
        day: Int,
        weekday: Int,
        month: Int,
    )

    @JvmStatic
    external fun nativeTouch(handle: Long, phase: Int, x: Float, y: Float, ageMs: Float)

    @JvmStatic
    external fun nativeScroll(handle: Long, phase: Int, x: Float, y: Float): Boolean

    @JvmStatic
    external fun nativeStartIntro(handle: Long)

    @JvmStatic
    external fun nativeFlashHotspots(handle: Long)

    /** Writes stats into out (length STATS_SIZE). */
    @JvmStatic
    external fun nativeStats(handle: Long, out: FloatArray)

    /**
     * Like nativeSnapshotFrames below, this takes no handle, so it works from an XML string or a
     * path rather than from a renderer returned by nativeCreate.
     */
    @JvmStatic
    external fun nativeSnapshotXml(xml: String, dir: String, size: Int): ByteArray

    @JvmStatic
    external fun nativeSnapshotFrames(path: String, size: Int, frames: Int, step: Double): ByteArray

    @JvmStatic
    external fun nativeSetCopies(handle: Long, copies: Int)

    @JvmStatic
    external fun nativeExecLua(handle: Long, code: String)

    @JvmStatic
    external fun nativeSetShape(handle: Long, shape: String)

    @JvmStatic
    external fun nativeTakeEvents(handle: Long): String

    @JvmStatic
    external fun nativeFrameChanged(handle: Long): Boolean

    @JvmStatic
    external fun nativeSound(handle: Long, name: String): ByteArray

    @JvmStatic
    external fun nativeTap(handle: Long, x: Float, y: Float): String

    @JvmStatic
    external fun nativeUnsupported(handle: Long): String

    /**
     * This returns a Long, unlike the other per-layer calls nativeSelect and nativeSelected, which
     * use Int.
     */
    @JvmStatic
    external fun nativeLayerOffset(handle: Long, layer: Int): Long

    @JvmStatic
    external fun nativeSelect(handle: Long, layer: Int)

    @JvmStatic
    external fun nativeSelected(handle: Long): Int

    /**
     * This returns its own handle, which the nativeBattle* and nativeCarousel* calls take.
     * nativeBattleSetWatch and nativeCarouselSet take the same model, face, shape and strap
     * arguments, addressed by `side` or `slot`.
     */
    @JvmStatic
    external fun nativeBattleCreate(surface: Surface?, backend: Int): Long

    @JvmStatic
    external fun nativeBattleDestroy(handle: Long)

    @JvmStatic
    external fun nativeBattleSetWatch(
        handle: Long,
        side: Int,
        modelPath: String,
        apple: Boolean,
        facePath: String?,
        shape: String,
        strapRgb: Int,
    ): Boolean

    @JvmStatic
    external fun nativeBattleHit(handle: Long, x: Float, y: Float): Int

    @JvmStatic
    external fun nativeBattleSelect(handle: Long, side: Int)

    @JvmStatic
    external fun nativeBattleResize(handle: Long, width: Int, height: Int)

    @JvmStatic
    external fun nativeBattleRender(handle: Long)

    /**
     * nativeBattlePreload and nativeBattleStrap take no handle, so they can run before a battle
     * renderer exists.
     */
    @JvmStatic
    external fun nativeBattlePreload(modelPath: String): Boolean

    @JvmStatic
    external fun nativeBattleStrap(leftId: String, leftHex: String, rightId: String, rightHex: String, side: Int): Int

    @JvmStatic
    external fun nativeCarouselClear(handle: Long, slot: Int)

    @JvmStatic
    external fun nativeCarouselCount(handle: Long, count: Int)

    @JvmStatic
    external fun nativeCarouselHit(handle: Long, x: Float, y: Float): Int

    @JvmStatic
    external fun nativeCarouselPos(handle: Long, pos: Float)

    @JvmStatic
    external fun nativeCarouselSet(
        handle: Long,
        slot: Int,
        modelPath: String,
        apple: Boolean,
        facePath: String?,
        shape: String,
        strapRgb: Int,
    ): Boolean

    @JvmStatic
    external fun nativeSetWallpaper3D(handle: Long, modelPath: String, strapRgb: Int): Boolean

    /** Feeds one decoded YUV video frame (separate Y, U and V planes) to the wallpaper. */
    @JvmStatic
    external fun nativeSetWallpaperVideoFrame(
        handle: Long,
        w: Int,
        h: Int,
        rotation: Int,
        y: ByteBuffer, yStride: Int,
        u: ByteBuffer,
        v: ByteBuffer, uvStride: Int, uvPixelStride: Int,
    )

    /**
     * Clearing takes only the handle, so callers stop video output through this call rather than
     * by passing an empty frame.
     */
    @JvmStatic
    external fun nativeClearWallpaperVideo(handle: Long)

    /**
     * The `fg` flag picks between the foreground and background image. Each layer also has its own
     * offset and frame setters below.
     */
    @JvmStatic
    external fun nativeSetWallpaperImage(handle: Long, fg: Boolean, path: String): Boolean

    @JvmStatic
    external fun nativeSetWallpaperFaceLook(
        handle: Long,
        brightness: Float,
        contrast: Float,
        shadow: Float,
        angle: Float,
        distance: Float,
        blur: Float,
    )

    @JvmStatic
    external fun nativeSetWallpaperFaceOffset(
        handle: Long,
        dx: Float,
        dy: Float,
        scale: Float,
    )

    @JvmStatic
    external fun nativeSetWallpaperBgOffset(handle: Long, dx: Float, dy: Float)

    @JvmStatic
    external fun nativeSetWallpaperFgOffset(handle: Long, dx: Float, dy: Float)

    @JvmStatic
    external fun nativeSetWallpaperFgFrame(handle: Long, dx: Float, dy: Float, scale: Float)

    @JvmStatic
    external fun nativeSetWallpaperBgFrame(handle: Long, dx: Float, dy: Float, scale: Float)

    @JvmStatic
    external fun nativeSetWallpaperZoom(handle: Long, zoom: Float)

    @JvmStatic
    external fun nativeSetWallpaperScene(
        handle: Long,
        x: Float,
        y: Float,
        rx: Float,
        ry: Float,
        rot: Float,
        up: Float,
    )

    @JvmStatic
    external fun nativeSetWallpaperGlintStyle(handle: Long, width: Float, angle: Float)

    @JvmStatic
    external fun nativeSetWallpaperLight(
        handle: Long,
        lx: Float,
        ly: Float,
        shadow: Float,
        glint: Float,
    )

    @JvmStatic
    external fun nativeSetWallpaperShadowStyle(handle: Long, distance: Float, blur: Float)

    @JvmStatic
    external fun nativeSetWallpaperRotation(handle: Long, rx: Float, ry: Float)

    @JvmStatic
    external fun nativeSetWallpaperPlace(handle: Long, x: Float, y: Float, w: Float)

    /**
     * This takes the 24-hour flag as an argument, whereas a handle-based renderer gets it from
     * nativeSet24h.
     */
    @JvmStatic
    external fun nativeEval(
        text: String,
        localSeconds: Double,
        day: Int,
        weekday: Int,
        month: Int,
        h24: Boolean,
    ): String

    /** Sets a numeric preview value by key. */
    @JvmStatic
    external fun nativeSetPreview(key: String, value: Double)

    /** Sets a text preview value by key; setLocale uses the "locale" key. */
    @JvmStatic
    external fun nativeSetPreviewText(key: String, text: String)

    @JvmStatic
    external fun nativeSetUColor(handle: Long, rgb: Int)

    @JvmStatic
    external fun nativeSetUtcOffset(handle: Long, minutes: Int)

    @JvmStatic
    external fun nativeSetAmbient(handle: Long, on: Boolean)

    @JvmStatic
    external fun nativeSet24h(handle: Long, on: Boolean)

    /**
     * The dash calls from here on take no handle, apart from nativeDashMaps.
     */
    @JvmStatic
    external fun nativeDashSetImperial(on: Boolean)

    @JvmStatic
    external fun nativeDashSetUnits(imperial: Boolean, fahrenheit: Boolean)

    @JvmStatic
    external fun nativeDashSetValue(name: String, value: Double)

    @JvmStatic
    external fun nativeDashDefineTag(name: String, p1: String, p2: String, units: String, min: Double, max: Double)

    @JvmStatic
    external fun nativeDashClearValues()

    @JvmStatic
    external fun nativeDashClearCustomTags()

    @JvmStatic
    external fun nativeDashObdPolling(on: Boolean)

    @JvmStatic
    external fun nativeDashObdTake(): String

    /**
     * nativeDashObdTake returns a String and nativeDashObdAnswer accepts one, so OBD traffic
     * passes across JNI as plain text.
     */
    @JvmStatic
    external fun nativeDashObdAnswer(response: String)

    @JvmStatic
    external fun nativeDashObdManual(): Boolean

    @JvmStatic
    external fun nativeDashObdExternal(on: Boolean)

    @JvmStatic
    external fun nativeDashScriptError(source: String): String

    @JvmStatic
    external fun nativeDashMaps(handle: Long): String

    @JvmStatic
    external fun nativeDashSetAssetsDir(dir: String)

    @JvmStatic
    external fun nativeDashSetSharedFontsDir(dir: String)

    @JvmStatic
    external fun nativeBackendInfo(handle: Long): String

    /**
     * warmUpAsync calls this off the main thread with the chosen backend.
     */
    @JvmStatic
    external fun nativeWarmUp(backend: Int): Boolean
}
