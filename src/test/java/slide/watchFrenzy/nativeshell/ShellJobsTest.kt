package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.HostNet
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

/** The shell's own jobs through the app's start: the drawer and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        HostNet.images(app, StubServer.start())
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
        Screen.appStarts()
    }

    private fun boot(): ActivityController<NativeShellActivity> =
        Robolectric.buildActivity(NativeShellActivity::class.java).setup().also { shows(it.get(), "Trending this week") }

    private fun open(shell: ActivityController<NativeShellActivity>, path: String) {
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/$path")))
    }

    private fun shows(activity: NativeShellActivity, text: String) {
        var at: Pair<Float, Float>? = null
        repeat(20) {
            Screen.settle(250, activity)
            at = Screen.findText(activity.window.decorView, text)
            if (at != null) return
        }
        assertNotNull("\"$text\" on screen", at)
    }

    @Test
    fun menuButtonOpensTheDrawer() {
        val activity = boot().get()
        Screen.tap(activity, "Menu")
        shows(activity, "Help & Support")
        shows(activity, "Creator Rewards")
        shows(activity, "Sign In")
    }

    @Test
    fun settingsLinkShowsTheSettingsRows() {
        val shell = boot()
        open(shell, "settings")
        shows(shell.get(), "Time format")
        shows(shell.get(), "Temperature unit")
    }
}
