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
    @Before fun start() = startShellApp()

    @Test
    fun menuButtonOpensTheDrawer() {
        val activity = bootShell().get()
        Screen.tap("Menu")
        shows(activity, "Help & Support")
        shows(activity, "Creator Rewards")
        shows(activity, "Sign In")
    }

    @Test
    fun settingsLinkShowsTheSettingsRows() {
        val shell = bootShell()
        openLink(shell, "settings")
        shows(shell.get(), "Time format")
        shows(shell.get(), "Temperature unit")
    }
}
