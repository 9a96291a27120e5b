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
    fun exploreTabShowsPacksAndDesigners() {
        val activity = boot().get()
        Screen.tap(activity, "Explore")
        shows(activity, "Packs")
        shows(activity, "Space Age")
        Screen.tap(activity, "Designers")
        shows(activity, "lumen.studio")
    }

    @Test
    fun chartsTabShowsEachTiersTop() {
        val activity = boot().get()
        Screen.tap(activity, "Charts")
        shows(activity, "Top 100")
        shows(activity, "Frost Bite")
        Screen.tap(activity, "Free")
        shows(activity, "Blueprint")
    }

    @Test
    fun categoryLinkShowsItsCollections() {
        val shell = boot()
        open(shell, "category/minimal")
        shows(shell.get(), "Cool and Calm")
    }

    @Test
    fun designerLinkShowsTheProfileAndFaces() {
        val shell = boot()
        open(shell, "user/a7Hd4nYsU")
        shows(shell.get(), "chronocraft")
        shows(shell.get(), "Classic dials, modern data.")
        shows(shell.get(), "Mono Dial")
    }

    @Test
    fun collectionLinkShowsItsFaces() {
        val shell = boot()
        open(shell, "collection/cool-and-calm")
        shows(shell.get(), "Arctic Steel")
    }

    @Test
    fun followingADesignerFromTheirPageReachesTheServer() {
        val shell = boot()
        runBlocking { ShellApi.signIn("sam@mail.test", "sam-pass") as AuthResult.Ok }
        fun followed() = server("/api/user/m3Vx9rBcE?currentUserId=b5Rn8cXvA").getJSONObject("user").getBoolean("isFollowing")
        assertFalse(followed())
        open(shell, "user/m3Vx9rBcE")
        shows(shell.get(), "pixelsmith")
        Screen.tap(shell.get(), "Follow")
        shows(shell.get(), "Following")
        assertTrue(followed())
    }
}
