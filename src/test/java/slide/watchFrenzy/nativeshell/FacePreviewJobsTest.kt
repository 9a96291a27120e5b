/*
 * Exercises the face preview's helpers: the like toggle, saving to a collection, the pager running
 * past its source, and the share card. It calls them directly with Compose state holders in place
 * of a screen. The helpers write into the mutableStateOf values passed in, so each assert reads
 * that state and then asks the server again to confirm it agrees. One test instead drives the real
 * preview and signs in from its Like button.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.Screen
import watchfrenzy.host.StubServer

/** The face preview's jobs against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FacePreviewJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Same reset as startShellApp without Screen.appStarts; the one screen test calls
     * startShellApp itself.
     */
    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
    }

    @Test
    fun likeAndSaveFollowTheServer() = runBlocking {
        ShellApi.signIn("sam@mail.test", "sam-pass") as AuthResult.Ok
        val face = ShellApi.faceById("wf101")!!
        // The tap flips the heart first; the server's answer settles it and moves the count once.
        val liked = mutableStateOf(true)
        val delta = mutableStateOf(0)
        applyLikeToggle(face, false, liked, delta)
        assertTrue(liked.value && likedCheck(face.id))
        assertEquals(1, delta.value)
        applyLikeToggle(face, true, liked, delta)
        assertFalse(liked.value || likedCheck(face.id))
        assertEquals(0, delta.value)

        // Each loaded collection carries its saved flag for this face and its item count;
        // collectionToggle writes the toggled list back into list.value.
        val list = mutableStateOf<List<MyCollection>?>(myCollectionsLoad(face.id))
        val c = list.value!!.first()
        collectionToggle(c, face, list)
        val after = list.value!!.first { it.id == c.id }
        assertEquals(!c.saved, after.saved)
        // The count moves one step toward the new flag: saving adds 1, unsaving takes 1 off. The
        // reload on the next line checks that the server kept the change.
        assertEquals(c.count + if (after.saved) 1 else -1, after.count)
        assertEquals(after.saved, myCollectionsLoad(face.id).first { it.id == c.id }.saved)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun thePreviewFollowsASignInMadeFromItsLike() {
        startShellApp()
        val shell = bootShell()
        openLink(shell, "watch/wf101")
        val activity = shell.get()
        // Read from the server before any tap, so the later check can expect exactly one more
        // like.
        val likes = runBlocking { ShellApi.detail("wf101") }.likes
        shows(activity, "Like")
        // While signed out, Like leads to the sign-in form instead of liking.
        Screen.tap("Like")
        shows(activity, "Email")
        Screen.tap("Email")
        Screen.type("pixel@smith.test")
        Screen.tap("Password")
        Screen.type("pixel-pass\n")
        // Gives the sign-in time to finish and the preview time to return before Like is tapped
        // again.
        Screen.settle(1500, activity)
        // Back on the preview, signed in: the like counts and the composer takes a comment.
        Screen.tap("Like")
        shows(activity, "Unlike")
        assertEquals(likes + 1, runBlocking { ShellApi.detail("wf101") }.likes)
        // The comment composer sits below the first screenful, so the preview is scrolled up to
        // bring it into view.
        Screen.swipe("up")
        shows(activity, "Add a comment")
        Screen.tap("Add a comment")
        Screen.type("Lovely dial")
        Screen.tap("Send")
        Screen.settle(1000, activity)
        // The author must be pixelsmith, which shows the comment was sent with the session made by
        // the sign-in.
        assertTrue(ShellApi.comments("wf101").any { it.text == "Lovely dial" && it.author == "pixelsmith" })
    }

    @Test
    fun pagerPagesOnPastItsSourceIntoTrending() = runBlocking {
        // Only renderable faces count, matching what the pager shows; the first two stand for the
        // faces already on screen.
        val fresh = sourceFaces(GridSource.Fresh).filter { ShellApi.renderable(it) }
        val faces = mutableStateOf(fresh.take(2))
        val offset = mutableStateOf(0)
        // The last argument picks the direction, true for forward and false for back. Forward from
        // two shown faces returns the rest of the source and leaves offset at 0, because offset
        // only moves once the source is used up.
        val next = moreFaces(GridSource.Fresh, emptySet(), faces, offset, true)
        assertEquals(fresh.drop(2).map { it.id }, next.map { it.id })
        assertEquals(0, offset.value)
        // Nothing before the first face of the source.
        assertTrue(moreFaces(GridSource.Fresh, emptySet(), faces, offset, false).isEmpty())
        // Once the source is used up, trending faces not shown yet follow.
        faces.value = fresh
        // With every source face shown, paging forward draws on trending. offset advances, and
        // none of the returned faces repeats a source face.
        val more = moreFaces(GridSource.Fresh, emptySet(), faces, offset, true)
        assertTrue(offset.value > 0)
        assertTrue(more.none { f -> fresh.any { it.id == f.id } })
    }

    @Test
    fun shareCardIsMadeOnceFromTheFaceImage() = runBlocking {
        val face = ShellApi.faceById("wf101")!!
        val template = ShellApi.shareTemplateList("wear").first()
        // Held in state so the test can blank it later and show that the second call does not need
        // the image.
        val faceBytes = mutableStateOf(loadFaceBytes(face))
        assertNotNull(faceBytes.value)
        val cards = mutableStateMapOf<String, ByteArray>()
        val live = ShareLive(File(app.cacheDir, "none.png"), app.cacheDir, {}, {})
        // Renders the card for this template and stores it in cards; the decoded bitmap must have
        // the template's width and height.
        val card = shareSheetCard(cards, live, false, face, faceBytes, template.id)!!
        val bmp = BitmapFactory.decodeByteArray(card, 0, card.size)
        assertEquals(template.width, bmp.width)
        assertEquals(template.height, bmp.height)
        // A second ask is answered from the cache.
        faceBytes.value = null
        assertArrayEquals(card, shareSheetCard(cards, live, false, face, faceBytes, template.id))
    }
}
