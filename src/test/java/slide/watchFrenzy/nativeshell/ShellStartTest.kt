/*
 * Starts NativeShellActivity with a watch already chosen and checks the first screen and what site
 * links open. Links are either delivered to the running activity with newIntent or used as the
 * start intent. The last test counts windows to show that a dialog opens a window of its own and
 * takes the taps.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.Screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellStartTest {
    /**
     * The stored device from chooseWatch makes every start skip onboarding.
     */
    @Before fun start() {
        startShellApp()
        chooseWatch()
    }

    @Test
    fun theStartShowsHomeAndSiteLinksOpenTheirScreens() {
        val shell = Screen.start(NativeShellActivity::class.java)
        val activity = shell.get()
        // The start returns once the splash, with nothing to tap, has gone: Home's header is there.
        assertNotNull(Screen.find("Menu"))
        shows(activity, "Trending this week")
        shows(activity, "Golden Hour")
        // newIntent hands the link to the running activity, as openLink does, without starting it
        // again.
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/search/chrono")))
        shows(activity, "Midnight Chrono")
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/battles")))
        // Signed out, the battles screen asks the user to sign in.
        shows(activity, "Sign in to play")
    }

    @Test
    fun theStartSettlesWhileThePaywallsMarqueeRunsOnAndItsCloseButtonCloses() {
        val premium = Intent(Intent.ACTION_VIEW, Uri.parse("https://facesite.example/premium"))
        // With the premium link as the start intent, the paywall opens first; Screen.start must
        // still return even though the marquee keeps moving.
        val activity = Screen.start(NativeShellActivity::class.java, premium).get()
        shows(activity, "Unlimited Access")
        Screen.tap("Close")
        Screen.settle(1000, activity)
        assertNull(Screen.find("Unlimited Access"))
    }

    @Test
    fun aDialogIsAWindowOfItsOwnThatTakesTheTaps() {
        val activity = bootShell().get()
        Screen.tap("Menu")
        shows(activity, "Select your watch")
        Screen.tap("Select your watch")
        shows(activity, "Square Fit 2")
        Screen.tap("Square Fit 2")
        shows(activity, "Install the watch app")
        // The dialog adds a second window; after Done and a settle, only the activity's window
        // remains.
        assertEquals(2, Screen.windows().size)
        Screen.tap("Done")
        Screen.settle(1000, activity)
        assertEquals(1, Screen.windows().size)
    }
}
