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
import org.robolectric.annotation.GraphicsMode
import watchfrenzy.host.StubServer

/** The face preview's jobs against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FacePreviewJobsTest {
    private val app = RuntimeEnvironment.getApplication()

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

        val list = mutableStateOf<List<MyCollection>?>(myCollectionsLoad(face.id))
        val c = list.value!!.first()
        collectionToggle(c, face, list)
        val after = list.value!!.first { it.id == c.id }
        assertEquals(!c.saved, after.saved)
        assertEquals(c.count + if (after.saved) 1 else -1, after.count)
        assertEquals(after.saved, myCollectionsLoad(face.id).first { it.id == c.id }.saved)
    }

    @Test
    fun pagerPagesOnPastItsSourceIntoTrending() = runBlocking {
        val fresh = sourceFaces(GridSource.Fresh).filter { ShellApi.renderable(it) }
        val faces = mutableStateOf(fresh.take(2))
        val offset = mutableStateOf(0)
        val next = moreFaces(GridSource.Fresh, emptySet(), faces, offset, true)
        assertEquals(fresh.drop(2).map { it.id }, next.map { it.id })
        assertEquals(0, offset.value)
        // Nothing before the first face of the source.
        assertTrue(moreFaces(GridSource.Fresh, emptySet(), faces, offset, false).isEmpty())
        // Once the source is used up, trending faces not shown yet follow.
        faces.value = fresh
        val more = moreFaces(GridSource.Fresh, emptySet(), faces, offset, true)
        assertTrue(offset.value > 0)
        assertTrue(more.none { f -> fresh.any { it.id == f.id } })
    }

    @Test
    fun shareCardIsMadeOnceFromTheFaceImage() = runBlocking {
        val face = ShellApi.faceById("wf101")!!
        val template = ShellApi.shareTemplateList("wear").first()
        val faceBytes = mutableStateOf(loadFaceBytes(face))
        assertNotNull(faceBytes.value)
        val cards = mutableStateMapOf<String, ByteArray>()
        val live = ShareLive(File(app.cacheDir, "none.png"), app.cacheDir, {}, {})
        val card = shareSheetCard(cards, live, false, face, faceBytes, template.id)!!
        val bmp = BitmapFactory.decodeByteArray(card, 0, card.size)
        assertEquals(template.width, bmp.width)
        assertEquals(template.height, bmp.height)
        // A second ask is answered from the cache.
        faceBytes.value = null
        assertArrayEquals(card, shareSheetCard(cards, live, false, face, faceBytes, template.id))
    }
}
