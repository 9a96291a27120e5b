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

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun tokenSubscribesTheDefaultTopicsAndTheTier() {
        System.setProperty("watchfrenzy.serverURL", "http://127.0.0.1:9")
        FCMTokenManager.start(ctx)
        settle { "plat_android" in FirebaseMessaging.getInstance().topics }
        val topics = FirebaseMessaging.getInstance().topics
        assertTrue(topics.containsAll(listOf("cat_social", "cat_battles", "tier_free")))
        assertEquals(1, topics.count { it.startsWith("send_at_") })
        FCMTokenManager(ctx).syncTier(true)
        assertTrue("tier_premium" in topics)
        assertFalse("tier_free" in topics)
        System.clearProperty("watchfrenzy.serverURL")
    }

    @Test
    fun rewardOnlyAfterTheAdIsWatchedToTheEnd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcomes = mutableListOf<Any>()
        StandInAds.fill = true
        try {
            RewardedAdManager.show(activity, { outcomes += "reward" }) { outcomes += it }
            settle { outcomes.isNotEmpty() }
            StandInAds.watchToEnd = true
            RewardedAdManager.show(activity, { outcomes += "reward" }) { outcomes += it }
            settle { outcomes.size == 2 }
        } finally {
            StandInAds.fill = false
            StandInAds.watchToEnd = false
        }
        assertEquals(listOf(RewardedAdManager.FailureReason.UserDismissed, "reward"), outcomes)
    }

    @Test
    fun expiredPendingWatchIsDroppedWithoutAReport() {
        ConversionTracker.setPendingWatch(ctx, "f1")
        val prefs = ctx.getSharedPreferences("conversion_tracker", Context.MODE_PRIVATE)
        prefs.edit().putLong("pending_watch_time", System.currentTimeMillis() - 16 * 60 * 1000L).commit()
        ConversionTracker.onPurchaseSuccess(ctx)
        assertFalse(prefs.contains("pending_watch_id"))
    }
}
