/*
 * Covers flows that wait on another app and come back. Phone holds the answer to give, an account
 * or a picked file, and Phone.answer delivers it to the activity once the app has asked. Each test
 * sets that answer before the flow, drives the screens with Screen and checks the visible result.
 * The export test instead reads the latest toast through ShadowToast.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import slide.watchFrenzy.StudioStorage
import watchfrenzy.host.Phone
import watchfrenzy.host.Screen

/** Jobs that wait on the phone or another app (Google's account chooser, the photo picker) or answer with a toast. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneAnswersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() = startShellApp()

    @Test
    fun theAccountPickedInGooglesChooserSignsInAndTheDrawerShowsIt() {
        // Set before the flow starts, since Phone.answer hands back whatever is held here when the
        // chooser is answered.
        Phone.account = "Ada Lovelace" to "ada@example.test"
        val activity = bootShell().get()
        Screen.tap("Menu")
        shows(activity, "Sign In")
        Screen.tap("Sign In")
        shows(activity, "Continue with Google")
        Screen.settle(1000, activity) // the screen slides in
        Screen.tap("Continue with Google")
        // Lets the app's request to the chooser go out before Phone.answer replies to it.
        Screen.settle(500, activity)
        Phone.answer(activity)
        shows(activity, "Menu")
        Screen.tap("Menu")
        shows(activity, "ada@example.test")
        // The drawer is expected to show the account's display name with its space removed.
        shows(activity, "AdaLovelace")
    }

    @Test
    fun theImagePickedForANewDropOpensItsFormAndThePostedDropShowsInMyDrops() {
        // A 60×90 PNG written into the cache for the picker to hand back as the chosen photo.
        Phone.picked = File(app.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = bootShell().get()
        // Signed in through the API, so My Drops opens for this user without going through the
        // sign-in screens.
        runBlocking { ShellApi.signIn("pixel@smith.test", "pixel-pass") as AuthResult.Ok }
        Screen.tap("Drops")
        shows(activity, "My Drops")
        Screen.tap("My Drops")
        shows(activity, "Create your first drop")
        Screen.tap("Create your first drop")
        Screen.settle(500, activity)
        Phone.answer(activity)
        shows(activity, "Which watch face is it?")
        Screen.tap("Say something about it…")
        Screen.type("On my wrist")
        // The drop form offers faces to pick from; tapping Crimson Racer ties the drop to that
        // face.
        shows(activity, "Crimson Racer")
        Screen.tap("Crimson Racer")
        Screen.tap("Post drop")
        shows(activity, "Install on my watch")
        shows(activity, "On my wrist")
        // The feed picked after posting is still the one shown when Drops is left and opened again.
        Screen.tap("Trending")
        shows(activity, "Morning run with this one")
        Screen.tap("Home")
        shows(activity, "Trending this week")
        Screen.tap("Drops")
        shows(activity, "Morning run with this one")
    }

    @Test
    fun exportAnswersWithAToast() {
        // Saves one design record together with its watch file, so Export finds exactly one watch;
        // that is the 1 in the expected toast.
        StudioStorage(app).run {
            save("w1", "Mine", 1)
            getWatchFile("w1").apply { parentFile!!.mkdirs() }.writeText("watch")
        }
        val shell = bootShell()
        openLink(shell, "settings")
        shows(shell.get(), "Time format")
        // Export lies below the first screenful of settings, hence the two swipes.
        Screen.swipe("up")
        Screen.swipe("up")
        shows(shell.get(), "Export")
        Screen.tap("Export")
        // Gives the export time to finish and post its toast before the text is read.
        Screen.settle(1000, shell.get())
        assertEquals("Exported 1 watches to Downloads", ShadowToast.getTextOfLatestToast())
    }
}
