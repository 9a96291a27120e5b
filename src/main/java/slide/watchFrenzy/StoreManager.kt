/*
 * Tracks whether the user has VIP access and which watch packs they own, using Google Play
 * Billing, and keeps the active product id and a formatted price string in SharedPreferences.
 * connect() builds the billing client, and once setup succeeds it starts two chains.
 * refreshEntitlements queries INAPP and then SUBS purchases to set activeProduct and the owned
 * packs. fetchPrices queries INAPP and then SUBS product details and then builds iapsString.
 * purchase() can only find products that fetchPrices has loaded, and its result arrives through
 * onPurchasesUpdated, which records the product and fires the stored callback; hasVIP is also true
 * after checkPremiumApp detects a premium package with a matching signature.
 */
package slide.watchFrenzy

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class StoreManager(private val context: Context) {

    // MARK: - Product IDs

    companion object {
        private const val TAG = "StoreManager"
        /**
         * Both keys live in the private "store" preferences file, so the values outlive the
         * process, unlike hasPremiumApp and purchasedPackIds.
         */
        private const val PREFS_KEY_ACTIVE_PRODUCT = "active_product"
        private const val PREFS_KEY_IAPS_PRICES = "iaps_prices"

        // VIP IAPs — INAPP type (lifetime, non-consumable)
        private val inAppProductIds = listOf("app_premium")

        // VIP subscription IDs — SUBS type
        private val subProductIds = listOf(
            "monthly", "monthly2","monthly3", "monthly4","monthly5","monthly6",
            "yearly", "yearly2","yearly3", "yearly4","yearly6","yearly8","yearly9","yearly10", "h_yearly"
        )

        // All VIP product IDs
        private val allProductIds = inAppProductIds + subProductIds
    }

    // MARK: - State (persisted)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("store", Context.MODE_PRIVATE)

    /**
     * A null value means no in-app or subscription VIP product is recorded. handlePurchase,
     * refreshEntitlements and fakePurchase write it, and apply() updates the in-memory preferences
     * at once.
     */
    var activeProduct: String?
        get() = prefs.getString(PREFS_KEY_ACTIVE_PRODUCT, null)
        private set(value) = prefs.edit().putString(PREFS_KEY_ACTIVE_PRODUCT, value).apply()

    /**
     * Either source grants VIP, so clearing activeProduct does not remove VIP that comes from the
     * premium package.
     */
    val hasVIP: Boolean get() = activeProduct != null || hasPremiumApp

    /**
     * This flag is not persisted and starts false on each instance, so callers must run
     * checkPremiumApp before hasVIP reflects the premium package.
     */
    private var hasPremiumApp = false
    fun checkPremiumApp(context: Context) {
        hasPremiumApp = try {
            // If the package is not installed, getPackageInfo throws NameNotFoundException, which
            // the catch turns into false.
            context.packageManager.getPackageInfo("slide.watchFrenzy.premium", 0)
            // Installation alone is not enough; both packages must be signed with the same
            // certificate for VIP to be granted.
            if (context.packageManager.checkSignatures(context.packageName, "slide.watchFrenzy.premium")
                == PackageManager.SIGNATURE_MATCH
            ) {
                Log.d(TAG, "Premium app installed — granting VIP")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    val accessLevel: String
        get() {
            return if (hasVIP) "vip" else "free"
        }

    /**
     * The value is a list of "productId`price" entries joined by "~", for example
     * "app_premium`$9.99~monthly3`$2.99~monthly3_intro`$0.99". It reads as "" until
     * buildIapsString has run once.
     */
    var iapsString: String
        get() = prefs.getString(PREFS_KEY_IAPS_PRICES, "") ?: ""
        private set(value) = prefs.edit().putString(PREFS_KEY_IAPS_PRICES, value).apply()

    // MARK: - Watch watchPack ownership

    private var purchasedPackIds: Set<String> = emptySet()  // pack IDs (e.g. "i1") from owned in-app purchases

    /// Returns true if the pack prefix of the watchId (the part before '_') is an owned pack.
    fun ownsWatch(watchId: String): Boolean {
        // For "i1_42" the prefix is "i1". An id with no underscore gives "", which the next line
        // rejects. The set is filled only by refreshEntitlements, so this returns false until that
        // has finished.
        val packId = watchId.substringBefore('_', missingDelimiterValue = "")
        if (packId.isEmpty()) return false
        return purchasedPackIds.contains(packId)
    }

    // MARK: - Billing

    private var billingClient: BillingClient? = null
    /**
     * purchase() looks up SKUs here, so a product can be bought only after fetchPrices has added
     * its details.
     */
    private val productDetailsList = mutableListOf<ProductDetails>()

    var onEntitlementsReady: (() -> Unit)? = null
    var onPricesReady: (() -> Unit)? = null
    /**
     * The callback is held from purchase() until onPurchasesUpdated or handlePurchase reports a
     * result. It is nulled after each invocation so a purchase reports only once.
     */
    private var purchaseCallback: ((Boolean) -> Unit)? = null

    // MARK: - Connect
    fun connect() {
        Log.d(TAG, "Connecting to billing...")
        // Every purchase update, whatever flow started it, is routed to onPurchasesUpdated.
        // Pending purchases are enabled for one-time products.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this::onPurchasesUpdated)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()

        // Connection is asynchronous. Entitlements and prices are loaded only when setup returns
        // OK, and a disconnect is only logged.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing connected")
                    refreshEntitlements()
                    fetchPrices()
                } else {
                    Log.e(TAG, "Billing setup failed: ${result.debugMessage}")
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing disconnected")
            }
        })
    }

    // MARK: - Purchase
    fun purchase(sku: String, activity: Activity, callback: (Boolean) -> Unit) {
        // If fetchPrices has not finished, or the product's query did not return OK, the SKU is
        // missing and the callback gets false immediately.
        val details = productDetailsList.firstOrNull { it.productId == sku }
        if (details == null) {
            Log.e(TAG, "Product not found: $sku")
            callback(false)
            return
        }

        purchaseCallback = callback
        Log.d(TAG, "Purchasing $sku")

        // Subscriptions need an offer token, and the first offer is used. INAPP details have no
        // subscription offers, so no token is set for them.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
        if (offerToken != null) {
            productParams.setOfferToken(offerToken)
        }

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
            .build()

        // The launch result is not inspected here; the outcome arrives later through
        // onPurchasesUpdated.
        billingClient?.launchBillingFlow(activity, flowParams)
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // On OK, only purchases in the PURCHASED state are handled. A pending purchase leaves
        // purchaseCallback set and not yet invoked.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED) handlePurchase(it)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "User cancelled")
                purchaseCallback?.invoke(false)
                purchaseCallback = null
            }
            else -> {
                Log.e(TAG, "Purchase error: ${result.debugMessage}")
                purchaseCallback?.invoke(false)
                purchaseCallback = null
            }
        }
    }
    private fun handlePurchase(purchase: Purchase) {
        // Acknowledgement runs asynchronously and its result is only logged. The steps below run
        // without waiting for it.
        if (!purchase.isAcknowledged) {
            val ackParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient?.acknowledgePurchase(ackParams) { ackResult ->
                if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Purchase acknowledged: ${purchase.products}")
                }
            }
        }
        // Only the first product of the purchase is considered. A product outside allProductIds,
        // such as a pack "i3", leaves activeProduct alone, but the callback still receives true.
        val sku = purchase.products.firstOrNull()
        if (sku != null && sku in allProductIds) {
            activeProduct = sku
            Log.d(TAG, "Active product: $sku")
        }
        FCMTokenManager(context).syncTier(hasVIP)
        ConversionTracker.onPurchaseSuccess(context)
        purchaseCallback?.invoke(true)
        purchaseCallback = null
    }

    // MARK: - Fake Purchase (testing)

    fun fakePurchase(sku: String) {
        // This records the product without any billing call. A later refreshEntitlements that
        // finds no entitlement sets it back to null.
        activeProduct = sku
        Log.d(TAG, "Fake purchase: $sku")
        ConversionTracker.onPurchaseSuccess(context)
    }

    // MARK: - Restore

    fun restorePurchases(callback: (Boolean) -> Unit) {
        Log.d(TAG, "Restoring purchases")
        refreshEntitlements(callback)
    }

    // MARK: - Entitlements
    private fun refreshEntitlements(callback: ((Boolean) -> Unit)? = null) {
        // Without connect() there is no client, so the restore callback gets false and nothing
        // else runs.
        val client = billingClient ?: run {
            callback?.invoke(false)
            return
        }

        // Both nested query callbacks share this flag. The SUBS query starts only inside the INAPP
        // callback, so the final check sees the results of both.
        var hasEntitlement = false

        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { result, purchases ->
            val ownedPacks = mutableSetOf<String>()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        purchase.products.forEach { productId ->
                            if (productId.matches(Regex("i\\d+"))) ownedPacks.add(productId)
                        }
                        val sku = purchase.products.firstOrNull()
                        if (sku != null && sku in allProductIds) {
                            activeProduct = sku
                            Log.d(TAG, "Active entitlement (inapp): $sku")
                            hasEntitlement = true
                        }
                    }
                }
            }
            // The owned packs are replaced even when the query failed, which leaves the set empty
            // in that case.
            purchasedPackIds = ownedPacks

            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            ) { subResult, subPurchases ->
                if (subResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    subPurchases.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            val sku = purchase.products.firstOrNull()
                            if (sku != null && sku in allProductIds) {
                                // When several qualifying purchases exist, the last one processed
                                // is the one kept in activeProduct.
                                activeProduct = sku
                                Log.d(TAG, "Active entitlement (sub): $sku")
                                hasEntitlement = true
                            }
                        }
                    }
                }

                // A failed query counts the same as finding nothing, so activeProduct is cleared
                // whenever neither query set hasEntitlement.
                if (!hasEntitlement) {
                    activeProduct = null
                    Log.d(TAG, "No active entitlements")
                }

                FCMTokenManager(context).syncTier(hasVIP)
                // The restore callback runs first, and then the general onEntitlementsReady
                // listener runs.
                callback?.invoke(hasEntitlement)
                onEntitlementsReady?.invoke()
            }
        }
    }

    /**
     * Poll Google Play for currently-owned watchPack purchases.
     * Returns comma-separated pack IDs (e.g. "i1,i15"), or "" if none.
     */
    fun getPurchasedPacks(callback: (String) -> Unit) {
        // With no client, the result is an empty string, the same as owning no packs.
        val client = billingClient ?: run { callback(""); return }
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { result, purchases ->
            val packs = mutableListOf<String>()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        purchase.products.forEach { productId ->
                            if (productId.matches(Regex("i\\d+"))) packs.add(productId)
                        }
                    }
                }
            }
            // For example, two owned packs give "i1,i15".
            callback(packs.joinToString(","))
        }
    }

    // MARK: - Fetch Prices

    private fun fetchPrices() {
        val client = billingClient ?: return
        val builder = QueryProductDetailsParams.newBuilder()
        val products = inAppProductIds.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        builder.setProductList(products)
        // The SUBS query is nested so it runs after the INAPP results are added. buildIapsString
        // runs once after both queries, even if either one failed.
        client.queryProductDetailsAsync(builder.build()) { billingResult, result ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsList.addAll(result.productDetailsList)
            }
            val subBuilder = QueryProductDetailsParams.newBuilder()
            val subProducts = subProductIds.map { id ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
            subBuilder.setProductList(subProducts)
            client.queryProductDetailsAsync(subBuilder.build()) { subBillingResult, subResult ->
                if (subBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    productDetailsList.addAll(subResult.productDetailsList)
                }
                buildIapsString()
            }
        }
    }
    private fun buildIapsString() {
        // Only these six subscription ids get offer logging and "_intro" entries. Other
        // subscriptions get only their base price.
        val monthlyIds = setOf("monthly3", "monthly4", "monthly6")
        val yearlyIds = setOf("yearly4", "yearly6", "yearly10")
        val subIds = monthlyIds + yearlyIds
        val entries = mutableListOf<String>()
        for (details in productDetailsList) {
            // INAPP products (app_premium)
            val oneTimePrice = details.oneTimePurchaseOfferDetails?.formattedPrice
            // One-time products carry oneTimePurchaseOfferDetails, while subscriptions have null
            // here and fall through to the offer handling.
            if (oneTimePrice != null) {
                entries.add("${details.productId}`$oneTimePrice")
                continue
            }
            // Subs products
            val offers = details.subscriptionOfferDetails ?: continue

            // Debug logging of the offers and their pricing phases
            if (details.productId in subIds) {
                Log.d(TAG, "=== ${details.productId}: ${offers.size} offers ===")
                offers.forEachIndexed { idx, offer ->
                    Log.d(TAG, "  offer[$idx] id='${offer.offerId}' basePlanId='${offer.basePlanId}' token='${offer.offerToken.take(12)}...' tags=[${offer.offerTags?.joinToString(",") ?: ""}]")
                    offer.pricingPhases.pricingPhaseList.forEachIndexed { pIdx, phase ->
                        Log.d(TAG, "    phase[$pIdx] price=${phase.formattedPrice} period=${phase.billingPeriod} cycles=${phase.billingCycleCount} mode=${phase.recurrenceMode}")
                    }
                }
            }

            if (offers.isNotEmpty()) {
                // Default offer = first offer with 1 pricing phase (recurring), or the first offer
                val defaultOffer = offers.firstOrNull { it.pricingPhases.pricingPhaseList.size == 1 }
                    ?: offers.first()

                // iaps: the recurring price phase (lastOrNull = recurring phase)
                defaultOffer.pricingPhases.pricingPhaseList.lastOrNull()
                    ?.formattedPrice?.let {
                        entries.add("${details.productId}`$it")
                    }

                // Find intro offer (multi-phase offer)
                val introOffer = offers.firstOrNull { it.pricingPhases.pricingPhaseList.size > 1 }
                if (introOffer != null) {
                    if (details.productId in monthlyIds || details.productId in yearlyIds) {
                        introOffer.pricingPhases.pricingPhaseList.firstOrNull()
                            ?.formattedPrice?.let {
                                entries.add("${details.productId}_intro`$it")
                            }
                    }
                }
            }
        }
        // The string is stored before onPricesReady fires, so listeners read the new value.
        iapsString = entries.joinToString("~")
        onPricesReady?.invoke()
        Log.d(TAG, "iaps: $iapsString")
    }
}
