/*
 * Robolectric tests for the phone's background services: push token registration and topic
 * subscriptions, rewarded ads, and conversion reporting after a purchase. Each test calls the
 * object under test directly. It then uses settle to pump the main looper until a background
 * result appears, and server to read the backend's JSON back. The server-backed tests call
 * StubServer.reset first, so each one starts from a known backend state.
 */
package slide.watchFrenzy

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.StandInAds
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import watchfrenzy.host.StubServer

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun tokenIsRegisteredAndSubscribesTheDefaultTopicsAndTheTier() {
        StubServer.reset()
        FCMTokenManager.start(ctx)
        val token = FirebaseMessaging.getInstance().token.result
        // Registration runs in the background, so the token lookup is retried inside settle; a GET
        // that fails with an error status throws and counts as not yet done.
        settle { runCatching { server("/api/notification-prefs?fcm_token=$token") }.isSuccess }
        // The test reads the full topic set only once plat_android has been subscribed.
        settle { "plat_android" in FirebaseMessaging.getInstance().topics }
        val topics = FirebaseMessaging.getInstance().topics
        assertTrue(topics.containsAll(listOf("cat_social", "cat_battles", "tier_free")))
        // Exactly one send_at_ topic must be present, whatever its suffix.
        assertEquals(1, topics.count { it.startsWith("send_at_") })
        // syncTier(true) must replace tier_free with tier_premium, not add a second tier topic
        // next to it.
        FCMTokenManager(ctx).syncTier(true)
        assertTrue("tier_premium" in topics)
        assertFalse("tier_free" in topics)
    }

    @Test
    fun rewardOnlyAfterTheAdIsWatchedToTheEnd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcomes = mutableListOf<Any>()
        StandInAds.fill = true
        try {
            // The first show runs with watchToEnd still false, so only the failure callback may
            // fire. The second show runs after watchToEnd is set and must reward. The expected
            // list checks both the order and that the first run gave no reward.
            RewardedAdManager.show(activity, { outcomes += "reward" }) { outcomes += it }
            settle { outcomes.isNotEmpty() }
            StandInAds.watchToEnd = true
            RewardedAdManager.show(activity, { outcomes += "reward" }) { outcomes += it }
            settle { outcomes.size == 2 }
        } finally {
            // The flags are reset in finally, so a failed assertion does not leave ads filled for
            // the tests that follow.
            StandInAds.fill = false
            StandInAds.watchToEnd = false
        }
        assertEquals(listOf(RewardedAdManager.FailureReason.UserDismissed, "reward"), outcomes)
    }

    @Test
    fun expiredPendingWatchIsDroppedWithoutAReport() {
        ConversionTracker.setPendingWatch(ctx, "f1")
        val prefs = ctx.getSharedPreferences("conversion_tracker", Context.MODE_PRIVATE)
        // Moving the pending time back by 16 minutes makes the watch expired, so onPurchaseSuccess
        // must drop pending_watch_id.
        prefs.edit().putLong("pending_watch_time", System.currentTimeMillis() - 16 * 60 * 1000L).commit()
        ConversionTracker.onPurchaseSuccess(ctx)
        assertFalse(prefs.contains("pending_watch_id"))
    }

    @Test
    fun purchaseAfterAWatchReportsTheConversionForTheUser() {
        StubServer.reset()
        val installs = server("/api/watch/wf123").getInt("installs")
        FCMTokenManager(ctx).setUserId("b5Rn8cXvA")
        ConversionTracker.setPendingWatch(ctx, "wf123")
        ConversionTracker.onPurchaseSuccess(ctx)
        // The installs count is read before the purchase and compared after it, so the test holds
        // for whatever count the stub starts with.
        settle { server("/api/watch/wf123").getInt("installs") == installs + 1 }
        assertEquals("wf123", server("/api/user/b5Rn8cXvA").getJSONObject("user").getJSONObject("currentlyWearing").getString("id"))
    }
}
