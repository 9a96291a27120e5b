/*
 * Robolectric tests of StoreManager against StandInStore, which each test fills with product
 * details and purchases before calling connect. They cover the iapsString price list, the purchase
 * callback before and after a payment is recorded, and restoring owned items and packs.
 * StandInStore.reset runs after each test, so the products and purchases one test adds are not
 * seen by the next.
 */
package slide.watchFrenzy

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.StandInStore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After fun reset() = StandInStore.reset()

    /**
     * Builds a subscription with one offer per price list. Offer i gets the token tok-id-i and one
     * monthly pricing phase per price, in the order given. For example, sub("monthly",
     * listOf("$0.49", "$1.99")) gives one offer with a $0.49 phase and then a $1.99 phase.
     */
    private fun sub(id: String, vararg offers: List<String>) = ProductDetails(id, BillingClient.ProductType.SUBS,
        subscriptionOfferDetails = offers.mapIndexed { i, prices ->
            ProductDetails.SubscriptionOfferDetails("tok-$id-$i", "base", null, emptyList(),
                ProductDetails.PricingPhases(prices.map { PricingPhase(it, "P1M", 0, 1) }))
        })

    @Test
    fun pricesListBaseAndIntroOffers() {
        StandInStore.products += ProductDetails("app_premium", BillingClient.ProductType.INAPP,
            ProductDetails.OneTimePurchaseOfferDetails("$9.99"))
        StandInStore.products += sub("monthly3", listOf("$0.99", "$2.99"), listOf("$2.99"))
        StandInStore.products += sub("monthly", listOf("$0.49", "$1.99"))
        val store = StoreManager(ctx)
        store.connect()
        // Entries are joined by ~, and each name is split from its price by a backtick. monthly3
        // lists its $2.99 price plus a monthly3_intro entry for its $0.99 first phase. monthly
        // gets no _intro entry, even though its single offer also starts with a lower phase.
        assertEquals("app_premium`$9.99~monthly3`$2.99~monthly3_intro`$0.99~monthly`$1.99", store.iapsString)
    }

    @Test
    fun purchaseIsUnpaidUntilTheUserPays() {
        StandInStore.products += sub("yearly4", listOf("$19.99"))
        val store = StoreManager(ctx)
        store.connect()
        var paid: Boolean? = null
        store.purchase("yearly4", activity) { paid = it }
        // With no purchase recorded in the store, the callback reports false and VIP stays off.
        assertEquals(false, paid)
        assertFalse(store.hasVIP)

        // Once a purchase is recorded, the same call must report true, turn on VIP, acknowledge
        // the purchase and move the push tier topic to tier_premium.
        StandInStore.recordPurchase("yearly4", BillingClient.ProductType.SUBS)
        store.purchase("yearly4", activity) { paid = it }
        assertEquals(true, paid)
        assertTrue(store.hasVIP)
        assertTrue(StandInStore.purchases.single().isAcknowledged)
        assertTrue("tier_premium" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun restoreFindsPacksAndRevokesLapsedVip() {
        val store = StoreManager(ctx)
        // A VIP set by fakePurchase before connect must not survive connect when the store holds
        // no monthly subscription.
        store.fakePurchase("monthly")
        store.connect()
        assertFalse(store.hasVIP)
        StandInStore.recordPurchase("i15")
        StandInStore.recordPurchase("app_premium")
        var restored = false
        store.restorePurchases { restored = it }
        assertTrue(restored)
        assertEquals("app_premium", store.activeProduct)
        // ownsWatch is true for i15_3 but false for the bare pack id i15.
        assertTrue(store.ownsWatch("i15_3"))
        assertFalse(store.ownsWatch("i15"))
        var packs = ""
        store.getPurchasedPacks { packs = it }
        // getPurchasedPacks returns only i15; app_premium shows up as activeProduct instead.
        assertEquals("i15", packs)
    }
}
