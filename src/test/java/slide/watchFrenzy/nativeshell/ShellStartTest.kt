package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.HostNet
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        HostNet.images(app, StubServer.start())
        StubServer.reset()
        Screen.appStarts()
        app.getSharedPreferences("watchmaker", 0).edit().putString("device", "round_sport_46").commit()
    }

    @Test
    fun theStartShowsHomeAndSiteLinksOpenTheirScreens() {
        val shell = Screen.start(NativeShellActivity::class.java)
        val activity = shell.get()
        shows(activity, "Trending this week")
        shows(activity, "Golden Hour")
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/search/chrono")))
        shows(activity, "Midnight Chrono")
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/battles")))
        shows(activity, "Sign in to play")
    }
}
