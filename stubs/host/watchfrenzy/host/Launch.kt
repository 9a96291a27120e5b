// The start, the host's part (not the app's code): boots one component of the app under Robolectric,
// which stands in for Android. stubs/launch runs it; README tells how. An activity is started with the
// given intent (extras, data, action), left to settle (main looper and background work), and drawn to
// a PNG at phone size; each tap (a text shown on screen, or a point "x,y" in the PNG's pixels) is
// made and drawn again. A service is created and started, a receiver gets the intent. What the
// stand-in watch was sent is reported.
package watchfrenzy.host

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.wearable.StandInWatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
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
        generateSequence(0) { it + 1 }.map { System.getProperty("launch.pref.$it") }.takeWhile { it != null }.forEach { spec ->
            val (file, rest) = spec!!.split(":", limit = 2)
            app.getSharedPreferences(file, 0).edit().putString(rest.substringBefore('='), rest.substringAfter('=')).commit()
        }
        val intent = Intent(app, cls)
        System.getProperty("launch.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("launch.data")?.takeIf { it.isNotBlank() }?.let {
            intent.data = Uri.parse(it)
            if (intent.action == null) intent.action = Intent.ACTION_VIEW
        }
        generateSequence(0) { it + 1 }.map { System.getProperty("launch.extra.$it") }.takeWhile { it != null }
            .forEach { putExtra(intent, it!!) }
        out.mkdirs()
        when {
            Activity::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
                Screen.settle(settleMs, activity)
                shot(activity, 0)
                generateSequence(0) { it + 1 }.map { System.getProperty("launch.tap.$it") }.takeWhile { it != null }
                    .forEachIndexed { i, spec -> Screen.tap(activity, spec!!).let { (x, y) -> report("tapped \"$spec\" at ${x.toInt()},${y.toInt()}") }; Screen.settle(settleMs, activity); shot(activity, i + 1) }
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
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
                Screen.settle(settleMs)
            }
            BroadcastReceiver::class.java.isAssignableFrom(cls) -> {
                (cls.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
                Screen.settle(settleMs)
            }
            else -> error("$name is no activity, service or receiver")
        }
        shadowOf(app).nextStartedActivity?.let { report("started activity: $it ${it.extras ?: ""}") }
        StandInWatch.messages.forEach { report("watch got message: $it") }
        StandInWatch.dataItems.forEach { (path, map) -> report("watch got data item: $path ${map.keySet()}") }
    }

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
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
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
        freshUiThread()
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
    }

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
     * Runs the main looper, its clock moving on, while background threads get real time; an
     * activity's window is drawn each round, as the display draws it (Compose lays out lazy lists then).
     */
    fun settle(settleMs: Long, activity: Activity? = null) {
        val end = System.currentTimeMillis() + settleMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity?.window?.decorView?.takeIf { it.width > 0 }?.let { v ->
                v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Taps a shown text, or a point "x,y" in window pixels; returns where. */
    fun tap(activity: Activity, spec: String): Pair<Float, Float> {
        val root = activity.window.decorView
        val point = Regex("""(\d+),(\d+)""").matchEntire(spec)?.let { m ->
            m.groupValues[1].toFloat() to m.groupValues[2].toFloat()
        } ?: findText(root, spec) ?: error("no text \"$spec\" on screen")
        val t = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            val event = MotionEvent.obtain(t, time, action, point.first, point.second, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return point
    }

    /** The window centre of a shown text: a TextView's, or a Compose node's text or description. */
    fun findText(view: View, text: String): Pair<Float, Float>? {
        if (!view.isShown) return null
        if (view is RootForTest) {
            val node = view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).firstOrNull { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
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
