/*
 * Robolectric tests for the native shell's account work against StubServer: notifications, profile
 * editing with an avatar upload, help article links, and choosing a device during onboarding.
 * setUp starts and resets the server, then sets up and clears ShellSession, so each test signs in
 * from a fresh session. The tests that call the API run inside runBlocking.
 */
package slide.watchFrenzy.nativeshell

import android.graphics.Bitmap
import android.webkit.CookieManager
import androidx.compose.runtime.mutableStateOf
import java.net.URL
import kotlinx.coroutines.runBlocking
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
import slide.watchFrenzy.server
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        ShellSession.init(app)
        ShellSession.clear()
    }

    @Test
    fun notificationsListOnlyMineNewestFirstAndMarkRead() = runBlocking {
        ShellApi.signIn("lumen@studio.test", "lumen-pass")
        val list = NotificationsApi.list()
        // Only the signed-in user's notifications come back, newest first, as ids 2, 1, 3; only 3
        // starts out read.
        assertEquals(listOf("2", "1", "3"), list.map { it.id })
        assertEquals("sam_wears liked Aurora Ring", list[0].title)
        assertEquals(listOf(false, false, true), list.map { it.read })
        // Another user's id is left alone.
        assertTrue(NotificationsApi.markRead(listOf(1L, 4L)))
        assertEquals(listOf(false, true, true), NotificationsApi.list().map { it.read })
        ShellApi.signIn("nova@dials.test", "nova-pass")
        // Signed in as the other user, notification 4 is still unread.
        assertFalse(NotificationsApi.list().first { it.id == "4" }.read)
    }

    @Test
    fun profileSavesItsFieldsAndRefusesATakenName() = runBlocking {
        ShellApi.signIn("lumen@studio.test", "lumen-pass")
        val form = ShellApi.profileForm("rJorPciAg")
        assertEquals("lumen.studio", form.username)
        // profileFieldFree answers false for a taken name and true for a free one. saveProfile
        // returns the error text as a string rather than throwing.
        assertEquals(false, ShellApi.profileFieldFree("username", "NovaDials"))
        assertEquals(true, ShellApi.profileFieldFree("username", "lumen.two"))
        assertEquals("That username is taken", ShellApi.saveProfile("rJorPciAg", form.copy(username = "novadials"), null, null))

        // centerSquare turns the 900 by 600 input into a 512 by 512 bitmap.
        val avatar = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).centerSquare()
        assertEquals(512 to 512, avatar.width to avatar.height)
        val saved = form.copy(username = "lumen.two", bio = "Night skies.", twitter = "lumen", hideWearing = true)
        // null means the save succeeded.
        assertNull(ShellApi.saveProfile("rJorPciAg", saved, avatar.submitErrUnder5MiB(), null))
        // profileForm must return exactly the saved fields.
        assertEquals(saved, ShellApi.profileForm("rJorPciAg"))
        // The profile page follows: new name and handle, nothing worn shown, the uploaded avatar served.
        val user = server("/api/user/rJorPciAg").getJSONObject("user")
        assertEquals("lumen.two", user.getString("name"))
        assertEquals("lumen", user.getJSONObject("socialLinks").getString("twitter"))
        assertTrue(user.isNull("currentlyWearing"))
        // The uploaded avatar is served at the _w256.webp path with an image/jpeg content type.
        assertEquals("image/jpeg", URL("${DevFeatures.serverURL}/users/rJorPciAg_w256.webp").openConnection().contentType)
    }

    @Test
    fun everyHelpLinkOpensAnArticle() {
        val index = HelpArticles.get(app, "index")!!
        // Walks paragraphs, bullet items and callouts recursively and collects every span href;
        // other block kinds yield no links.
        fun links(blocks: List<HelpBlock>): List<String> = blocks.flatMap { b ->
            when (b) {
                is HelpBlock.Paragraph -> b.spans.mapNotNull { it.href }
                is HelpBlock.Bullets -> b.items.flatMap { links(it) }
                is HelpBlock.Callout -> links(b.blocks)
                else -> emptyList()
            }
        }
        // Only help: links name articles. Each one must load, while an unknown name gives null.
        val articles = links(index.blocks).filter { it.startsWith("help:") }.map { it.removePrefix("help:") }
        assertTrue("whats-new-android" in articles && "wear-os6-changes" in articles)
        articles.forEach { assertNotNull(it, HelpArticles.get(app, it)) }
        assertNull(HelpArticles.get(app, "no-such-article"))
    }

    @Test
    fun pickingAWatchSavesItForTheSiteAndGoesBack() {
        val devices = mutableStateOf(listOf(OnboardDevice("round_sport_46", "Round Sport 46mm", 1)))
        val selected = mutableStateOf("")
        var back = 0
        // An id that is not in devices leaves the selection unchanged and does not call back.
        pick(app, { back++ }, devices, selected, "unknown")
        assertEquals("" to 0, selected.value to back)
        pick(app, { back++ }, devices, selected, "round_sport_46")
        assertEquals("round_sport_46" to 1, selected.value to back)
        // A successful pick ends onboarding and writes the device name, URL-encoded, as a
        // device_name cookie for the server URL.
        assertFalse(Onboarding.needed(app))
        assertTrue(CookieManager.getInstance().getCookie(DevFeatures.serverURL).contains("device_name=Round%20Sport%2046mm"))
    }
}
