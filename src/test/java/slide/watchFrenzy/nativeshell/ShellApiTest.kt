/*
 * Checks ShellApi and CollectionApi as plain suspend calls against the server, with no activity.
 * The tests cover sign-in and the calls signed with that session, collections, signed-out
 * fallbacks, feed filtering, face parsing and trading a web cookie for a native session. setUp
 * resets the server, clears the stored session and sets ShellApi.account to null, so each test
 * starts signed out with no cached account.
 */
package slide.watchFrenzy.nativeshell

import android.webkit.CookieManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import slide.watchFrenzy.DevFeatures
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class ShellApiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
        ShellApi.account = null
    }

    @Test
    fun signInKeepsTheSessionAndSignsLaterCalls() = runBlocking {
        // A wrong password yields AuthResult.Error and leaves the user signed out.
        assertTrue(ShellApi.signIn("sam@mail.test", "wrong") is AuthResult.Error)
        assertFalse(ShellApi.isSignedIn())

        // Upper case in the address still signs in, so the email is matched without regard to
        // case.
        val ok = ShellApi.signIn("SAM@mail.test", "sam-pass") as AuthResult.Ok
        assertEquals("b5Rn8cXvA", ShellApi.myUserId())
        assertEquals(ok.user, ShellSession.current)
        // Signed calls: the like toggle answers for this user, and the count follows.
        val before = ShellApi.faceById("wf101")!!.likes
        // toggleLike returns the new liked state: true on the first call and false on the second.
        // The count reread through faceById follows the first toggle.
        assertEquals(true, ShellApi.toggleLike("wf101"))
        assertEquals(before + 1, ShellApi.faceById("wf101")!!.likes)
        assertEquals(false, ShellApi.toggleLike("wf101"))
        // The following feed carries each face's designer, one of those followed.
        val followed = ShellApi.following()
        // Each entry is a pair whose second part is the designer's id; the set lists the designers
        // this user is expected to follow.
        assertTrue(followed.isNotEmpty() && followed.all { (_, designer) -> designer in setOf("rJorPciAg", "k8Tz2wQpL", "a7Hd4nYsU") })
        // Premium lapsed at the end of 2024: not premium, and the snapshot caches that.
        assertFalse(ShellApi.serverPremium())
        // first is the premium flag, filled in by the serverPremium call just above.
        assertEquals(false, ShellApi.accountSnapshot?.first)
    }

    @Test
    fun aCollectionIsCreatedThenEditedByItsAuthor() = runBlocking {
        ShellApi.signIn("sam@mail.test", "sam-pass")
        // A null id creates the collection. The new id from the result is passed to the second
        // save, which edits the same collection.
        val (id, _) = CollectionApi.save(null, "Night Set", "", null, listOf("wf101"), false).getOrThrow()
        CollectionApi.save(id, "Night Set II", "Dark faces", null, listOf("wf101", "wf102"), false).getOrThrow()
        val pack = CollectionApi.pack(id)!!
        // The edit replaced both the name and the face list, leaving two items.
        assertEquals("Night Set II" to 2, pack.name to pack.items.size)
    }

    @Test
    fun signedOutCallsFailOrFallBackAsTheirCallersExpect() = runBlocking {
        // Without a session, the like toggle and the following feed give null, the purchase list
        // gives an empty list, and deleteCollection answers with a message instead of throwing.
        assertNull(ShellApi.toggleLike("wf101"))
        assertNull(ShellApi.feedOrNull("following"))
        assertEquals(emptyList<String>(), ShellApi.purchasedFaceIds())
        assertNull(ShellApi.accountSnapshot)
        assertEquals("Please sign in", ShellApi.deleteCollection("sams-picks"))
    }

    @Test
    fun feedsAndRowsHoldOnlyRenderableFaces() = runBlocking {
        val (title, faces) = ShellApi.feed("trending")
        assertEquals("Trending this week", title)
        // Every trending face must have a shape in RENDERABLE_SHAPES.
        assertTrue(faces.isNotEmpty() && faces.all { it.shape in RENDERABLE_SHAPES })
        val home = ShellApi.home()!!
        // A home row must hold at least three faces or a wfotw entry.
        assertTrue(home.all { row -> row.faces.size >= 3 || row.wfotw != null })
        // No face of shape S appears in any home row.
        assertTrue(home.flatMap { it.faces }.none { it.shape == "S" })
        assertTrue(ShellApi.partnerIds().containsAll(setOf("rJorPciAg", "k8Tz2wQpL")))
    }

    @Test
    fun parseFaceReadsTheWatchFields() {
        // A colour string that is not a colour and a null author must not throw; the expected Face
        // holds null and an empty string. mp4_vn of 2 makes hasVideo true.
        val face = ShellApi.parseFace(JSONObject("""{"id":"x1","name":"Named","shape":"R","like_count":7,
            "dominant_color":"nope","is_partner":true,"mp4_vn":2,"author":null}"""))
        assertEquals(Face("x1", "Named", "R", 7, null, true, 2, ""), face)
        assertTrue(face.hasVideo)
    }

    @Test
    fun webSessionCookieIsTradedForANativeSession() = runBlocking {
        // Signs in through the web endpoint to get a token, then clears the native session so that
        // only the cookies carry the sign-in.
        val web = JSONObject(ShellApi.postJson("api/auth/signin", JSONObject().put("email", "maya@mail.test").put("password", "maya-pass")).second.toString())
        ShellSession.clear()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(DevFeatures.serverURL, "session=${web.getString("token")}")
        cookies.setCookie(DevFeatures.serverURL, "user_id=c1Yt3hWqZ")
        // Adoption succeeds when the cookies hold a session the native side lacks. The second call
        // returns false because that session is already adopted.
        assertTrue(adoptWebSession(app))
        assertEquals("c1Yt3hWqZ", ShellApi.myUserId())
        assertFalse(adoptWebSession(app))
        cookies.removeAllCookies(null)
        // With the cookies removed, adoption still returns true but leaves no current user: losing
        // the web session signs the native side out.
        assertTrue(adoptWebSession(app))
        assertNull(ShellSession.current)
    }
}
