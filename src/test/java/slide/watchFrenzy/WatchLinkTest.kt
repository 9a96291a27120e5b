/*
 * Robolectric tests for traffic from the phone to the watch over the wearable data layer, checked
 * through the messages and data items that StandInWatch records. WatchSender pushes a face, and
 * WatchVersionManager asks the watch for its app version and parses the reply.
 * DesignerLinksHandler answers the watch's profile, face, search, colour and chart requests from
 * the backend. LegacyWatchSender runs the transaction-and-asset transfer. These calls return
 * before their work is done, so each test waits with settle on a recorded message or a callback.
 * StandInWatch.reset runs before each test, so messages and connection flags do not carry over.
 */
package slide.watchFrenzy

import android.content.Context
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.StandInWatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun reset() = StandInWatch.reset()

    @Test
    fun sendPushesTheFaceAfterAnIncomingPing() {
        var sent = false
        // send messages request_watch>incoming with the id and watch name joined by |. It also
        // puts the id, the action and the wff payload (as an asset) into the data item at
        // WatchSender.PATH. The test waits for onSuccess before checking both.
        WatchSender.send(ctx, "f1", "push", "UEsDBA==", onSuccess = { sent = true }, watchName = "Ocean")
        settle { sent }
        assertEquals("f1|Ocean", StandInWatch.lastMessage("request_watch>incoming")!!.text)
        val item = StandInWatch.dataItems[WatchSender.PATH]!!
        assertEquals("f1", item.get<String>("id"))
        assertEquals("push", item.get<String>("action"))
        // The wff string comes back byte for byte as the asset's data.
        assertEquals("UEsDBA==", String(item.get<Asset>("wff")!!.data))
    }

    @Test
    fun sendWithoutAWatchFails() {
        // With no watch connected, send must call onError and write no data item.
        StandInWatch.connected = false
        var failed = false
        WatchSender.send(ctx, "f1", "push", "x", onError = { failed = true })
        settle { failed }
        assertTrue(StandInWatch.dataItems.isEmpty())
    }

    @Test
    fun versionCheckAsksTheWatchAndReadsItsReply() {
        var result: WatchVersionManager.WatchApp? = null
        WatchVersionManager.check(ctx) { result = it }
        settle { StandInWatch.lastMessage("request_watch>version") != null }
        // The reply is passed in directly, as the watch would send it. Per the assertions below,
        // 57 becomes versionCode, wff selects WatchApp.WFF, and active sets both isWatchFaceActive
        // and supportsActiveCheck.
        WatchVersionManager.onVersionResponse(ctx, "version:10.2.1,57:wff:active")
        settle { result != null }
        assertEquals(WatchVersionManager.WatchApp.WFF, result)
        assertTrue(WatchVersionManager.supportsActiveCheck)
        assertTrue(WatchVersionManager.isWatchFaceActive)
        assertEquals(57, WatchVersionManager.versionCode)
    }

    @Test
    fun versionCheckWithoutAWatchKeepsTheKnownApp() {
        // This shorter reply records LEGACY as the known app before the watch disconnects.
        WatchVersionManager.onVersionResponse(ctx, "version:9.1,3")
        settle()
        StandInWatch.connected = false
        var result: WatchVersionManager.WatchApp? = null
        // With no watch connected, check reports NONE to its callback, but watchApp keeps the
        // LEGACY value from the earlier reply.
        WatchVersionManager.check(ctx) { result = it }
        settle { result != null }
        assertEquals(WatchVersionManager.WatchApp.NONE, result)
        assertEquals(WatchVersionManager.WatchApp.LEGACY, WatchVersionManager.watchApp)
        assertFalse(WatchVersionManager.supportsActiveCheck)
    }

    @Test
    fun designerRequestThatCannotBeFetchedRepliesFetchFailed() {
        // The property points the server URL at a local port where the fetch fails. It is cleared
        // in finally, so later tests use the usual server URL.
        System.setProperty("watchfrenzy.serverURL", "http://127.0.0.1:9")
        try {
            DesignerLinksHandler.handleWatchfaceRequest(ctx, StandInWatch.NODE_ID, "f7")
            settle { StandInWatch.lastMessage("response_phone>") != null }
            val reply = StandInWatch.lastMessage()!!
            assertEquals("response_phone>watchface:f7", reply.path)
            // A failed fetch still answers the watch, on the watchface path for the requested id,
            // with a JSON body whose error field is fetch_failed.
            assertEquals("fetch_failed", JSONObject(reply.text!!).getString("error"))
        } finally {
            System.clearProperty("watchfrenzy.serverURL")
        }
    }

    /**
     * Parses the text of the latest message on the given path; throws if no such message was
     * recorded.
     */
    private fun reply(path: String) = JSONObject(StandInWatch.lastMessage(path)!!.text!!)

    @Test
    fun designerRequestsAreAnsweredFromTheServer() {
        StubServer.reset()
        val node = StandInWatch.NODE_ID
        DesignerLinksHandler.handleProfileRequest(ctx, node, "lumen.studio")
        DesignerLinksHandler.handleWatchfaceRequest(ctx, node, "wf102")
        DesignerLinksHandler.handleTopDesignersRequest(ctx, node)
        DesignerLinksHandler.handleChartRequest(ctx, node)
        // All four handlers run in the background; the test waits until four messages are
        // recorded, one per request.
        settle { StandInWatch.messages.size == 4 }
        val profile = reply("response_phone>profile:lumen.studio")
        assertEquals(listOf("lumen.studio", true, 3, 7), listOf(profile["name"], profile["isPartner"], profile["followers"], profile["faces"]))
        // The first entry in watches is taken to be the newest face.
        val newest = profile.getJSONArray("watches").getJSONObject(0)
        assertEquals("wf104" to false, newest.getString("id") to newest.getBoolean("isPremium"))
        val face = reply("response_phone>watchface:wf102")
        assertEquals(listOf("Midnight Chrono", "midnight-chrono", "rJorPciAg", "lumen.studio", false),
            listOf(face["title"], face["slug"], face["authorId"], face["authorName"], face["isFree"]))
        assertEquals("lumen.studio", reply("response_phone>top_designers").getJSONArray("popular").getJSONObject(0).getString("username"))
        val top = reply("response_phone>chart").getJSONArray("chart").getJSONObject(0)
        assertEquals(1, top.getInt("position"))
        assertEquals("Frost Bite", top.getJSONObject("watch").getString("title"))
    }

    @Test
    fun searchAndColourRepliesListTheFacesAndInstallPushesOne() {
        StubServer.reset()
        // Collects the id of each entry in results, in order.
        fun ids(o: JSONObject) = o.getJSONArray("results").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
        DesignerLinksHandler.handleSearchRequest(ctx, StandInWatch.NODE_ID, "aurora ring")
        settle { StandInWatch.lastMessage("response_phone>search") != null }
        val search = reply("response_phone>search")
        assertEquals(listOf("wf101"), ids(search))
        assertFalse(search.getJSONArray("results").getJSONObject(0).getBoolean("isPremium"))
        // The colour reply uses the same response_phone>search path as the search reply, so the
        // recorded messages are reset first to keep the two apart.
        StandInWatch.reset()
        DesignerLinksHandler.handleColorRequest(ctx, StandInWatch.NODE_ID, "Navy")
        settle { StandInWatch.lastMessage("response_phone>search") != null }
        // Navy matches these four faces, in this order.
        assertEquals(listOf("wf123", "wf105", "wf122", "wf102"), ids(reply("response_phone>search")))

        // Install takes the slug midnight-chrono and sends face wf102 under its title, as the
        // incoming ping shows.
        DesignerLinksHandler.handleInstallWatchRequest(ctx, "midnight-chrono")
        settle { StandInWatch.dataItems[WatchSender.PATH] != null }
        assertEquals("wf102|Midnight Chrono", StandInWatch.lastMessage("request_watch>incoming")!!.text)
        val wff = String(StandInWatch.dataItems[WatchSender.PATH]!!.get<Asset>("wff")!!.data)
        // The pushed asset holds exactly the wff_token the backend lists for wf102.
        assertEquals(server("/api/watch/wf102").getString("wff_token"), wff)
    }

    @Test
    fun legacySendFetchesTheFacesPackage() {
        StubServer.reset()
        LegacyWatchSender.send(ctx, "wf118")
        settle { StandInWatch.lastMessage("request_watch>transaction") != null }
        // The transaction path names the face and 1, and its text is the first asset to send,
        // watch.xml.
        assertEquals("request_watch>transaction:wf118:1" to "watch.xml", StandInWatch.lastMessage()!!.let { it.path to it.text })
        LegacyWatchSender.sendAsset(ctx, "watch.xml", StandInWatch.NODE_ID)
        // sendAsset sends the asset's contents on its own path, and the face's name appears inside
        // that XML.
        assertTrue("name=\"Marble Classic\"" in StandInWatch.lastMessage("request_watch>asset:watch.xml")!!.text!!)
        // Closes the transaction that send opened.
        LegacyWatchSender.onTransactionComplete()
    }
}
