// The start, the host's part (not the app's code): boots one component of the app under Robolectric,
// which stands in for Android. stubs/launch runs it; README tells how. An activity is started with the
// given intent (extras, data, action), left to settle (main looper and background work), and drawn to
// a PNG at phone size; each tap (a text shown on screen, or a point "x,y" in the PNG's pixels) is
// made and drawn again. A service is created and started, a receiver gets the intent. What the
// stand-in watch was sent is reported. The phone (object Phone) answers what the app asks of it:
// permission prompts, Google's account chooser, the photo picker; toasts shown go to the log.
package watchfrenzy.host

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Choreographer
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.wearable.StandInWatch
import com.google.android.gms.wearable.WearableListenerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val out = File(System.getProperty("launch.out") ?: "target/launch").absoluteFile
    private val settleMs = (System.getProperty("launch.settle") ?: "3000").toLong()

    @Test
    fun launch() {
        val server = StubServer.start()
        val name = System.getProperty("launch.component")?.takeIf { it.isNotBlank() }
            ?: "slide.watchFrenzy.nativeshell.NativeShellActivity"
        val cls = Class.forName(name)
        val app = RuntimeEnvironment.getApplication()
        HostNet.images(app, server)
        Screen.appStarts()
        // -p FILE:KEY=VALUE: what the app kept from earlier use, as string preferences.
        props("pref").forEach { spec ->
            val (file, rest) = spec.split(":", limit = 2)
            app.getSharedPreferences(file, 0).edit().putString(rest.substringBefore('='), rest.substringAfter('=')).commit()
        }
        // -P PERMISSION: allowed on an earlier use; -m PATH: what the watch sent before the start.
        props("grant").forEach { shadowOf(app).grantPermissions(it) }
        props("watch").forEach { Phone.watchSends(it) }
        // -r allow|deny, -u "NAME <EMAIL>", -i FILE: the person's answers to prompts, the account chooser, the photo picker.
        Phone.allow = System.getProperty("launch.permissions")?.let { it == "allow" }
        Phone.account = System.getProperty("launch.account")?.let {
            Regex("""(.*?)\s*<(.+)>""").matchEntire(it)?.destructured?.let { (n, e) -> n to e } ?: ("" to it)
        }
        Phone.picked = System.getProperty("launch.pick")?.let(::File)
        val intent = Intent(app, cls)
        System.getProperty("launch.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("launch.data")?.takeIf { it.isNotBlank() }?.let {
            intent.data = Uri.parse(it)
            if (intent.action == null) intent.action = Intent.ACTION_VIEW
        }
        props("extra").forEach { putExtra(intent, it) }
        out.mkdirs()
        when {
            Activity::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val controller = Screen.start(cls as Class<Activity>, intent)
                val activity = controller.get()
                settle(activity)
                shot(activity, 0)
                // The person's steps: "tap:TEXT|X,Y", "type:TEXT", "back", "swipe:up|down|left|right|X1,Y1,X2,Y2", "wait:MS",
                // "link:URI" (a link tapped in another app reaches the running activity).
                props("step").forEachIndexed { i, step ->
                    val (kind, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    when (kind) {
                        "tap" -> Screen.tap(arg, settleMs, activity).let { (x, y) -> report("tapped \"$arg\" at ${x.toInt()},${y.toInt()}") }
                        "type" -> Screen.type(arg).also { report("typed \"$arg\"") }
                        "back" -> Screen.back().also { report("pressed back") }
                        "swipe" -> Screen.swipe(arg).also { report("swiped $arg") }
                        "wait" -> Screen.settle(arg.toLong(), activity).also { report("waited $arg ms") }
                        "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg))).also { report("opened $arg") }
                        else -> error("no step \"$step\"")
                    }
                    settle(activity)
                    shot(activity, i + 1)
                }
                if (activity.isFinishing) {
                    // What the activity hands back to its caller, e.g. a plug-in config for Tasker.
                    val result = shadowOf(activity).resultIntent
                    report("finished with result ${shadowOf(activity).resultCode}: ${extrasText(result?.extras)}")
                    // -f: play Tasker, firing the configured action.
                    if (System.getProperty("launch.fire") == "true" && result != null) {
                        val done = TaskerHost.fire(app, result, settleMs)
                        report("Tasker action finished: ${extrasText(done?.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES")).ifEmpty { "ok" }}")
                    }
                }
            }
            Service::class.java.isAssignableFrom(cls) -> {
                // startId is always 1 here, so a watch message's requestId is 1; Android counts
                // each start up from 1.
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
                settle(null)
            }
            // Built with the no-argument constructor and called directly, so no manifest filter or
            // registration is checked, unlike Android's broadcast delivery.
            BroadcastReceiver::class.java.isAssignableFrom(cls) -> {
                (cls.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
                settle(null)
            }
            else -> error("$name is no activity, service or receiver")
        }
        shadowOf(app).nextStartedActivity?.let { report("started activity: $it ${it.extras ?: ""}") }
        StandInWatch.messages.forEach { report("watch got message: $it") }
        StandInWatch.dataItems.forEach { (path, map) -> report("watch got data item: $path ${map.keySet()}") }
    }

    /** The run's values of a repeated flag: launch.NAME.0, launch.NAME.1, ... */
    private fun props(name: String) = generateSequence(0) { it + 1 }.map { System.getProperty("launch.$name.$it") }.takeWhile { it != null }.map { it!! }

    /** Lets the app settle; the phone answers what it asked meanwhile, and it settles again. Toasts shown go to the log. */
    private fun settle(activity: Activity?) {
        Screen.settle(settleMs, activity)
        if (activity != null && Phone.answer(activity).onEach { report(it) }.isNotEmpty()) Screen.settle(settleMs, activity)
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        if (shown.size > toasts) report("toast: \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = shown.size
    }

    private var toasts = 0

    /** "key=value" a string extra; "i:key=5" an int, "z:key=true" a boolean, "l:key=5" a long. */
    private fun putExtra(intent: Intent, spec: String) {
        val kind = if (spec.length > 2 && spec[1] == ':') spec[0] else 's'
        val (key, value) = spec.removePrefix("$kind:").split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (kind) {
            'i' -> intent.putExtra(key, value.toInt())
            'z' -> intent.putExtra(key, value.toBoolean())
            'l' -> intent.putExtra(key, value.toLong())
            else -> intent.putExtra(key, value)
        }
    }

    private fun shot(activity: Activity, n: Int) {
        val bitmap = Screen.draw(activity.window.decorView)
        val file = File(out, "screen-$n.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        report("screenshot: $file")
    }

    private fun extrasText(extras: android.os.Bundle?): String =
        extras?.keySet()?.joinToString { key -> "$key=${extras.get(key).let { if (it is android.os.Bundle) "{${extrasText(it)}}" else it }}" }.orEmpty()

    private fun report(line: String) {
        File(out, "launch.log").appendText(line + "\n")
    }
}

/** Plays a person at the screen: lets it settle, finds a shown text and taps it (tests use it too). */
object Screen {
    /** What Android runs as the app's process starts: the manifest's startup provider (WorkManager's set-up). */
    fun appStarts() {
        // A new process runs nothing of the activities an earlier test started: their Compose work stops.
        started.forEach { (it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.compositionContext as? Recomposer)?.cancel() }
        started.clear()
        freshUiThread()
        // A phone's network reaches the internet: Android has validated it, which WorkManager's network constraint asks for.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network, connectivity.getNetworkCapabilities(network)
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
    }

    private val started = mutableListOf<Activity>()

    /**
     * Starts an activity (created, resumed, shown). Robolectric's setup() idles the looper, which a
     * frame asking for the next at once never lets end while something animates (the paywall's
     * marquee, a spinner while the network answers): while it runs, frames wait for the clock.
     * Unless [waitOutSplash] is false, it returns once a splash has gone, so what waits for the
     * first screen counts from there.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null, waitOutSplash: Boolean = true): ActivityController<T> {
        ShadowChoreographer.setPaused(true)
        val controller = try {
            Robolectric.buildActivity(cls, intent).setup().also { started += it.get() }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
        if (waitOutSplash) waitOutSplash(controller.get())
        return controller
    }

    /** A splash offers nothing to tap: settles until the screen does, at most 10 s. */
    fun waitOutSplash(activity: Activity) {
        val end = System.currentTimeMillis() + 10000
        while (windows().none { tappable(it.first) } && System.currentTimeMillis() < end) settle(100, activity)
    }

    /** Whether [view] shows something to tap: a clickable view, or a Compose node with a click action. */
    private fun tappable(view: View): Boolean = view.isShown && (view.isClickable ||
        view is RootForTest && view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).any { SemanticsActions.OnClick in it.config } ||
        view is ViewGroup && (0 until view.childCount).any { tappable(view.getChildAt(it)) })

    /**
     * A new process has Compose's main-thread dispatchers idle. In one test JVM they outlive the
     * looper reset between tests, marked as having a dispatch posted that the reset dropped, and
     * bound to an earlier test's Choreographer: a second activity's screen then never updates.
     */
    private fun freshUiThread() {
        val choreographer = Choreographer.getInstance()
        fun set(o: Any, name: String, v: Any) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)
        listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).map { it[ContinuationInterceptor] as AndroidUiDispatcher }.forEach { d ->
            set(d, "choreographer", choreographer)
            set(d.frameClock, "choreographer", choreographer)
            set(d, "scheduledTrampolineDispatch", false)
            set(d, "scheduledFrameDispatch", false)
            d.dispatch(EmptyCoroutineContext, Runnable {}) // runs what was left queued
        }
    }

    /**
     * Runs the main looper, its clock moving on as real time does while background threads work;
     * the app's windows are drawn each round, as the display draws them (Compose lays out lazy lists then).
     */
    fun settle(settleMs: Long, activity: Activity? = null) {
        var last = System.currentTimeMillis()
        val end = last + settleMs
        do {
            val now = System.currentTimeMillis()
            focusTopWindow()
            runFor(maxOf(now - last, 16))
            last = now
            activity?.window?.decorView?.takeIf { it.width > 0 }?.let { draw(it) }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Runs what the main looper has due in the next [ms] of its clock. Not idleFor(): each frame
     * moves the clock on a frame's time and asks for the next at once, so while an endless animation
     * runs (the paywall's marquee) the looper is never idle; a display draws a frame at its own rate.
     */
    private fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
        if (SystemClock.uptimeMillis() < end) SystemClock.setCurrentTimeMillis(end)
    }

    /** The app's shown windows, bottom to top (the activity's, then dialogs, sheets, menus), with where each stands on screen. */
    fun windows(): List<Pair<View, IntArray>> {
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        val screen = RuntimeEnvironment.getApplication().resources.displayMetrics.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
        return views.filter { it.isShown && it.width > 0 }.map { view ->
            // Placed as the window manager places it: a dialog centred, a menu where it was put.
            val params = view.layoutParams as WindowManager.LayoutParams
            val frame = Rect().also { Gravity.apply(params.gravity, view.width, view.height, screen, params.x, params.y, it) }
            view to intArrayOf(frame.left, frame.top)
        }
    }

    /** As Android does, the topmost window that takes input focus (a dialog over the activity) has it. */
    private fun focusTopWindow() {
        val shown = windows().map { it.first }
        val top = shown.lastOrNull { v ->
            (v.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        }
        for (v in shown) if (v.hasWindowFocus() != (v === top)) Shadow.extract<ShadowViewRootImpl>(v.viewRootImpl).callWindowFocusChanged(v === top)
    }

    /** The screen as the display shows it: every window in order, a dialog's dim under it; [screen] gives the size. */
    fun draw(screen: View): Bitmap {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((view, at) in windows()) {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /** Taps a shown text (waiting up to [waitMs] for it to come to rest), or a point "x,y" in screen pixels; returns where. */
    fun tap(spec: String, waitMs: Long = 0, activity: Activity? = null): Pair<Float, Float> {
        val point = Regex("""(\d+),(\d+)""").matchEntire(spec)?.let { m ->
            m.groupValues[1].toFloat() to m.groupValues[2].toFloat()
        } ?: (if (waitMs > 0) await(spec, waitMs, activity) else find(spec)) ?: error("no text \"$spec\" on screen")
        touch(listOf(point, point), 50)
        return point
    }

    /**
     * Waits up to [ms] for [text] to be shown where it stays (a sliding screen or drawer has come to rest), as a
     * person waits for a button before tapping it; its screen centre, or null.
     */
    fun await(text: String, ms: Long, activity: Activity?): Pair<Float, Float>? {
        var at: Pair<Float, Float>? = null
        repeat((ms / 250).toInt()) {
            settle(250, activity)
            val now = find(text)
            if (now != null && now == at) return now
            at = now
        }
        return at
    }

    /** The screen centre of a shown text, in the topmost window that shows it. */
    fun find(text: String): Pair<Float, Float>? = windows().asReversed().firstNotNullOfOrNull { (view, at) ->
        findText(view, text)?.let { (x, y) -> x + at[0] to y + at[1] }
    }

    /** Drags a finger across the screen's middle ("up" scrolls on down the page), or from X1,Y1 to X2,Y2. */
    fun swipe(spec: String) {
        val (w, h) = windows().first().first.let { it.width.toFloat() to it.height.toFloat() }
        val (from, to) = when (spec) {
            "up" -> (w / 2 to h * 0.75f) to (w / 2 to h * 0.25f)
            "down" -> (w / 2 to h * 0.25f) to (w / 2 to h * 0.75f)
            "left" -> (w * 0.8f to h / 2) to (w * 0.2f to h / 2)
            "right" -> (w * 0.2f to h / 2) to (w * 0.8f to h / 2)
            else -> spec.split(",").map { it.trim().toFloat() }.let { (it[0] to it[1]) to (it[2] to it[3]) }
        }
        touch((0..20).map { i -> from.first + (to.first - from.first) * i / 20 to from.second + (to.second - from.second) * i / 20 }, 16)
    }

    /**
     * One finger's touch, in screen pixels, [stepMs] apart: down at the first point, up at the last.
     * Android hands it to the topmost window that holds the first point or takes all touches (a dialog).
     */
    private fun touch(points: List<Pair<Float, Float>>, stepMs: Long) {
        val (x0, y0) = points.first()
        val (view, at) = windows().last { (view, at) ->
            val flags = (view.layoutParams as WindowManager.LayoutParams).flags
            flags and WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL == 0 ||
                x0 >= at[0] && x0 < at[0] + view.width && y0 >= at[1] && y0 < at[1] + view.height
        }
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            runFor(stepMs)
        }
    }

    /** Types [text] into the focused text field, as a keyboard commits it; a closing newline presses its action key (Search, Done). */
    fun type(text: String) {
        val field = windows().asReversed().firstNotNullOfOrNull { (view, _) -> view.findFocus()?.takeIf { it.onCheckIsTextEditor() } }
            ?: error("no text field has focus")
        val info = EditorInfo()
        val input = field.onCreateInputConnection(info) ?: error("the focused field takes no input")
        input.commitText(text.removeSuffix("\n"), 1)
        runFor(50)
        if (text.endsWith("\n")) input.performEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
    }

    /** Presses the back key, which goes to the topmost window. */
    fun back() {
        val view = windows().last().first
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            view.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            runFor(50)
        }
    }

    /** The centre of a shown text in [view]'s window: a TextView's, or a Compose node's text, field text or description. */
    private fun findText(view: View, text: String): Pair<Float, Float>? {
        if (!view.isShown) return null
        if (view is RootForTest) {
            // Each text by itself (a clickable screen merges all its texts into one node), the topmost
            // (drawn last) where a title and a button say the same.
            val node = view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).lastOrNull { n ->
                !n.boundsInWindow.isEmpty && (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                    n.config.getOrNull(SemanticsProperties.EditableText)?.text == text ||
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true)
            }
            if (node != null) return node.boundsInWindow.center.let { it.x to it.y }
        }
        if (view is TextView && view.text.toString() == text) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            return at[0] + view.width / 2f to at[1] + view.height / 2f
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}

/**
 * The phone and the person's other apps, as they answer the app: a permission prompt (allowed or
 * denied as [allow] says), Google's account chooser ([account]: name and email) and the photo picker
 * ([picked]); what the run names nothing for stays unanswered. The watch's messages reach the app too.
 */
object Phone {
    var allow: Boolean? = null
    var account: Pair<String, String>? = null
    var picked: File? = null

    /** Answers what [activity] asked of the phone since the last call; returns what was done, for the log. */
    fun answer(activity: Activity): List<String> = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().map { started ->
        val intent = started.intent
        when (intent.action) {
            PackageManager.ACTION_REQUEST_PERMISSIONS -> allow?.let { allow ->
                val request = shadowOf(activity).lastRequestedPermission
                val perms = request.requestedPermissions
                val app = shadowOf(RuntimeEnvironment.getApplication())
                // One answer covers every permission in the request, unlike Android's prompt,
                // which asks for each in turn.
                if (allow) app.grantPermissions(*perms) else app.denyPermissions(*perms)
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { result })
                "${if (allow) "allowed" else "denied"} ${perms.joinToString()}"
            }
            "com.google.android.gms.auth.GOOGLE_SIGN_IN" -> account?.let { (name, email) ->
                val token = UUID.randomUUID().toString()
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("name", name).putExtra("email", email).putExtra("idToken", token))
                "picked the Google account $email"
            }
            MediaStore.ACTION_PICK_IMAGES -> picked?.let {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(it)))
                "picked $it in the photo picker"
            }
            else -> null
        } ?: "left unanswered: $intent"
    }

    /** The watch sends [path]: the data layer starts the app's listener service with it. */
    fun watchSends(path: String) {
        val app = RuntimeEnvironment.getApplication()
        // No "data" extra is put, so the app sees the message's data as null.
        val intent = Intent(WearableListenerService.ACTION, Uri.parse("wear://${StandInWatch.NODE_ID}/$path")).setPackage(app.packageName).putExtra("path", path)
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        // startId is fixed at 1 for each message, unlike Android, where it rises with each start.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(service) as Class<Service>, intent).create().startCommand(0, 1)
    }
}
