/*
 * Calls the drop upload and battles APIs directly, with no activity, against a server reset to its
 * seed and a cleared session. Each test signs in first, because the posted drop, the votes and the
 * predictions are all read back for the signed-in user.
 */
package slide.watchFrenzy.nativeshell

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class DropsBattlesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Same order as startShellApp but without Screen.appStarts, since these tests start no
     * activity.
     */
    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
    }

    @Test
    fun aPostedDropLeadsTheUsersOwnFeed() = runBlocking {
        ShellApi.signIn("sam@mail.test", "sam-pass")
        val watch = ShellApi.syncedWatches().first()
        assertEquals("wf111", watch.id)
        // toByte keeps the low eight bits, so the 200,000 bytes count 0..255 over and over; the
        // tests never read the content back.
        val file = File(app.cacheDir, "drop.jpg").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val seen = ArrayList<Float>()
        // The progress callback collects fractions. The caption goes in padded with spaces and the
        // assert below expects it back trimmed.
        val id = DropUploadApi.submit(DropMedia(file, false, "image/jpeg", null), watch, " On my wrist ") { seen += it }
        // The last reported progress must be exactly 1 (delta 0), so the upload ended by reporting
        // completion.
        assertEquals(1f, seen.last(), 0f)
        val mine = ShellApi.drops("mine").first()
        assertEquals(id to "On my wrist", mine.id to mine.caption)
        assertEquals(watch.id, mine.face.id)
        // A video without its cover is refused with the server's reason.
        try {
            DropUploadApi.submit(DropMedia(file, true, "video/mp4", null), watch, "") {}
            fail()
        } catch (e: IOException) {
            assertEquals("A video needs a cover image", e.message)
        }
    }

    @Test
    fun votesAndTheRoundPickShowInTheWeek() = runBlocking {
        ShellApi.signIn("sam@mail.test", "sam-pass")
        val before = BattlesApi.current()
        // Takes the first match of round sf that is not yet among this user's votes, so the vote
        // below is accepted; null means no error.
        val match = before.round("sf").first { it.matchId !in before.user!!.votes }
        assertNull(BattlesApi.vote(match.matchId, "right"))
        assertEquals("You've already voted on this match", BattlesApi.vote(match.matchId, "left"))
        // predict answers a closed round with a message and an open one with null; qf is closed in
        // the seed and sf is open.
        assertEquals("This round has closed", BattlesApi.predict("qf", "left"))
        assertNull(BattlesApi.predict("sf", "left"))
        val after = BattlesApi.current().user!!
        assertEquals("right", after.votes[match.matchId])
        assertEquals("left", after.predictions["sf"])
        assertEquals("pending", after.perfectRun.status("sf"))
        // The assigned value for sf is only known to fall in 5..6, so the test checks the range,
        // not one number.
        assertTrue(after.assigned["sf"] in 5..6)
    }
}
