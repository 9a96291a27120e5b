package slide.watchFrenzy

import android.content.Context
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.StandInWatch
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() = StandInWatch.reset()

    @Test
    fun sendPushesTheFaceAfterAnIncomingPing() {
        var sent = false
        WatchSender.send(ctx, "f1", "push", "UEsDBA==", onSuccess = { sent = true }, watchName = "Ocean")
        settle { sent }
        assertEquals("f1|Ocean", StandInWatch.lastMessage("request_watch>incoming")!!.text)
        val item = StandInWatch.dataItems[WatchSender.PATH]!!
        assertEquals("f1", item.get<String>("id"))
        assertEquals("push", item.get<String>("action"))
        assertEquals("UEsDBA==", String(item.get<Asset>("wff")!!.data))
    }

    @Test
    fun sendWithoutAWatchFails() {
        StandInWatch.connected = false
        var failed = false
        WatchSender.send(ctx, "f1", "push", "x", onError = { failed = true })
        settle { failed }
        assertTrue(StandInWatch.dataItems.isEmpty())
    }

    @Test
    fun legacySendAnnouncesTheFilesAndSendsEachAskedFor() {
        val watch = File(ctx.cacheDir, "w.watch")
        ZipOutputStream(watch.outputStream()).use { z ->
            for (name in listOf("watch.xml", "images/a.png")) {
                z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray()); z.closeEntry()
            }
        }
        var done = false
        LegacyWatchSender.send(ctx, "w1", { done = true }, {}, watch)
        settle { StandInWatch.lastMessage("request_watch>transaction") != null }
        val start = StandInWatch.lastMessage()!!
        assertEquals("request_watch>transaction:w1:2", start.path)
        assertEquals("watch.xml\nimages/a.png", start.text)
        LegacyWatchSender.sendAsset(ctx, "images/a.png", StandInWatch.NODE_ID)
        assertEquals("images/a.png", StandInWatch.lastMessage("request_watch>asset:images/a.png")!!.text)
        LegacyWatchSender.onTransactionComplete()
        settle { done }
    }

    @Test
    fun versionCheckAsksTheWatchAndReadsItsReply() {
        var result: WatchVersionManager.WatchApp? = null
        WatchVersionManager.check(ctx) { result = it }
        settle { StandInWatch.lastMessage("request_watch>version") != null }
        WatchVersionManager.onVersionResponse(ctx, "version:10.2.1,57:wff:active")
        settle { result != null }
        assertEquals(WatchVersionManager.WatchApp.WFF, result)
        assertTrue(WatchVersionManager.supportsActiveCheck)
        assertTrue(WatchVersionManager.isWatchFaceActive)
        assertEquals(57, WatchVersionManager.versionCode)
    }

    @Test
    fun versionCheckWithoutAWatchKeepsTheKnownApp() {
        WatchVersionManager.onVersionResponse(ctx, "version:9.1,3")
        settle()
        StandInWatch.connected = false
        var result: WatchVersionManager.WatchApp? = null
        WatchVersionManager.check(ctx) { result = it }
        settle { result != null }
        assertEquals(WatchVersionManager.WatchApp.NONE, result)
        assertEquals(WatchVersionManager.WatchApp.LEGACY, WatchVersionManager.watchApp)
        assertFalse(WatchVersionManager.supportsActiveCheck)
    }

    @Test
    fun designerRequestThatCannotBeFetchedRepliesFetchFailed() {
        System.setProperty("watchfrenzy.serverURL", "http://127.0.0.1:9")
        try {
            DesignerLinksHandler.handleWatchfaceRequest(ctx, StandInWatch.NODE_ID, "f7")
            DesignerLinksHandler.handleSearchRequest(ctx, StandInWatch.NODE_ID, " ")
            settle { StandInWatch.lastMessage("response_phone>") != null }
            val reply = StandInWatch.lastMessage()!!
            assertEquals("response_phone>watchface:f7", reply.path)
            assertEquals("fetch_failed", JSONObject(reply.text!!).getString("error"))
            Thread.sleep(200)
            assertNull(StandInWatch.lastMessage("response_phone>search"))
        } finally {
            System.clearProperty("watchfrenzy.serverURL")
        }
    }
}
