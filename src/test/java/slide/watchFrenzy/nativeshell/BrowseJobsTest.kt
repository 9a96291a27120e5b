/*
 * Drives the browse screens end to end. Each test boots the shell with bootShell, then reaches a
 * screen by tapping a tab label or by handing the running activity a site link through openLink.
 * It then waits with shows for text that the seeded server data puts there. The @Before reset
 * means every test starts signed out, and the follow test starts with the designer not yet
 * followed.
 */
package slide.watchFrenzy.nativeshell

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import slide.watchFrenzy.server
import watchfrenzy.host.HostNet
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

/** The browse screens, each reached through the app's start as a person reaches it: a tab tap or a site link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseJobsTest {
    /**
     * Puts the server back on its seed and clears the session before each test; followed()
     * asserting false at the start depends on this.
     */
    @Before fun start() = startShellApp()

    @Test
    fun exploreTabShowsPacksAndDesigners() {
        val activity = bootShell().get()
        Screen.tap("Explore")
        shows(activity, "Packs")
        shows(activity, "Space Age")
        Screen.tap("Designers")
        shows(activity, "lumen.studio")
    }

    @Test
    fun chartsTabShowsEachTiersTop() {
        val activity = bootShell().get()
        Screen.tap("Charts")
        shows(activity, "Top 100")
        shows(activity, "Frost Bite")
        Screen.tap("Free")
        shows(activity, "Blueprint")
    }

    @Test
    fun categoryLinkShowsItsCollections() {
        val shell = bootShell()
        openLink(shell, "category/minimal")
        shows(shell.get(), "Cool and Calm")
    }

    @Test
    fun designerLinkShowsTheProfileAndFaces() {
        val shell = bootShell()
        openLink(shell, "user/a7Hd4nYsU")
        shows(shell.get(), "chronocraft")
        shows(shell.get(), "Classic dials, modern data.")
        shows(shell.get(), "Mono Dial")
    }

    @Test
    fun collectionLinkShowsItsFaces() {
        val shell = bootShell()
        openLink(shell, "collection/cool-and-calm")
        shows(shell.get(), "Arctic Steel")
    }

    @Test
    fun followingADesignerFromTheirPageReachesTheServer() {
        val shell = bootShell()
        // Signs in through the API, not the screens; the cast to AuthResult.Ok fails the test if
        // sign-in is refused. The currentUserId in followed() is the id ShellApiTest expects for
        // this account.
        runBlocking { ShellApi.signIn("sam@mail.test", "sam-pass") as AuthResult.Ok }
        // Reads the follow flag straight from the server for that viewer, so the asserts check the
        // server and not what the screen draws.
        fun followed() = server("/api/user/m3Vx9rBcE?currentUserId=b5Rn8cXvA").getJSONObject("user").getBoolean("isFollowing")
        assertFalse(followed())
        openLink(shell, "user/m3Vx9rBcE")
        shows(shell.get(), "pixelsmith")
        shows(shell.get(), "Follow")
        Screen.tap("Follow")
        // The label turning to Following is only screen state; the assert after it confirms that
        // the tap reached the server.
        shows(shell.get(), "Following")
        assertTrue(followed())
    }
}
