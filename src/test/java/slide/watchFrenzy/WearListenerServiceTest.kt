/*
 * Robolectric tests for WearListenerService, the phone's handler for paths sent by the watch.
 * watchSends starts the service with a path extra, as the data layer would. The tests then check
 * what results: backend answers to face and VIP requests, the transfer driven by the watch's acks,
 * and starting the shell or a URL viewer.
 */
package slide.watchFrenzy

import android.app.Application
import android.content.Context
import android.content.Intent
import com.google.android.gms.wearable.StandInWatch
import com.google.android.gms.wearable.WearableListenerService
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import slide.watchFrenzy.nativeshell.NativeShellActivity
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class WearListenerServiceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Before fun reset() = StandInWatch.reset()

    /** The watch sends [path] to the phone: the service is started as the data layer starts it. */
    private fun watchSends(path: String) {
        val intent = Intent(WearableListenerService.ACTION).setClass(ctx, WearListenerService::class.java).putExtra("path", path)
        // create followed by startCommand passes the intent to the service; a new service is built
        // for each path.
        Robolectric.buildService(WearListenerService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun watchRequestsAreAnsweredToTheWatch() {
        StubServer.reset()
        // Clearing the watchmaker prefs sets up the no-VIP state that the vip reply is checked
        // against.
        ctx.getSharedPreferences("watchmaker", Context.MODE_PRIVATE).edit().clear().commit()
        watchSends("request_phone>get_watchface:wf102")
        watchSends("request_phone>get_vip")
        // weather_keepalive gets no reply to check; instead it leaves the weather signal fresh.
        watchSends("weather_keepalive")
        settle { StandInWatch.lastMessage("response_phone>watchface") != null }
        assertEquals("Midnight Chrono", JSONObject(StandInWatch.lastMessage("response_phone>watchface:wf102")!!.text!!).getString("title"))
        assertFalse(JSONObject(StandInWatch.lastMessage("response_phone>vip")!!.text!!).getBoolean("hasVip"))
        assertTrue(WeatherSignal.isFresh(ctx))
    }

    @Test
    fun transferAcksSendTheNextAssetUntilDone() {
        val watch = File(ctx.cacheDir, "t.watch")
        // Each zip entry holds its own name as its bytes, so an asset's text equals its path.
        ZipOutputStream(watch.outputStream()).use { z ->
            for (name in listOf("watch.xml", "images/a.png")) {
                z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray()); z.closeEntry()
            }
        }
        var done = false
        LegacyWatchSender.send(ctx, "t1", { done = true }, {}, watch)
        settle { StandInWatch.lastMessage("request_watch>transaction") != null }
        // Per this test, an ack of 2:2 naming images/a.png sends no asset. An ack of 1:2 gets
        // images/a.png sent, and 2:2:(done) ends the transfer and calls onSuccess.
        watchSends("transaction:t1:2:2:images/a.png")
        assertEquals(null, StandInWatch.lastMessage("request_watch>asset"))
        watchSends("transaction:t1:1:2:images/a.png")
        assertEquals("images/a.png", StandInWatch.lastMessage("request_watch>asset:images/a.png")!!.text)
        watchSends("transaction:t1:2:2:(done)")
        settle { done }
    }

    @Test
    fun welcomeOpensTheShellAndUrlsOpenInAViewer() {
        watchSends("from_welcome_wff")
        // from_welcome_wff starts NativeShellActivity with the path as its launch_flag extra.
        val shell = shadowOf(ctx).nextStartedActivity
        assertEquals(NativeShellActivity::class.java.name, shell.component!!.className)
        assertEquals("from_welcome_wff", shell.getStringExtra("launch_flag"))
        // The text after open_url> becomes the data of an ACTION_VIEW intent.
        watchSends("open_url>https://facesite.example/watch/wf102")
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://facesite.example/watch/wf102", view.action to view.dataString)
    }
}
