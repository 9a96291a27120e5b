// Stand-in for Play Billing (com.android.billingclient): no store is here. It answers unpaid: it knows
// no products and owns no purchases unless a test's own call puts them in StandInStore; a billing
// flow is cancelled unless the test recorded a purchase of that product first.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

object StandInStore {
    /** The store's catalogue: empty unless a test adds products. */
    @JvmField val products: MutableList<ProductDetails> = ArrayList()
    @JvmField val purchases: MutableList<Purchase> = ArrayList()

    /** For tests only: records that the user paid for [productId]. */
    fun recordPurchase(productId: String, type: String = BillingClient.ProductType.INAPP) =
        Purchase(listOf(productId), type, "token-$productId-${purchases.size}").also { purchases.add(it) }

    fun reset() { products.clear(); purchases.clear() }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1; const val ITEM_UNAVAILABLE = 4 }
    object ProductType { const val INAPP = "inapp"; const val SUBS = "subs" }

    /**
     * Reports OK at once, inside this call, where the real client connects to the Play Store and
     * calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK),
            StandInStore.purchases.filter { it.type == params.productType })

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val wanted = params.products.map { it.productId to it.productType }.toSet()
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
            QueryProductDetailsResult(StandInStore.products.filter { (it.productId to it.productType) in wanted }))
    }

    /**
     * No purchase screen opens here. The listener is called at once: with USER_CANCELED and null
     * when no recorded purchase names one of these products, else with OK and those purchases. The
     * same code is returned. The real client returns OK once its screen launches and reports the
     * purchase to the listener later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.products.map { it.productDetails.productId }
        val paid = StandInStore.purchases.filter { p -> p.products.any { it in ids } }
        val result = BillingResult(if (paid.isEmpty()) BillingResponseCode.USER_CANCELED else BillingResponseCode.OK)
        listener?.onPurchasesUpdated(result, paid.ifEmpty { null })
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        StandInStore.purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Builds without checks, where the real builder throws when no listener was set or pending
         * purchases were not enabled.
         */
        fun build() = BillingClient(listener)
    }

    companion object { @JvmStatic fun newBuilder(context: Context) = Builder() }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class Purchase(val products: List<String>, internal val type: String, val purchaseToken: String) {
    object PurchaseState { const val PURCHASED = 1 }
    /**
     * Always PURCHASED here, where the real value can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
    class SubscriptionOfferDetails(val offerToken: String, val basePlanId: String, val offerId: String?,
                                   val offerTags: List<String>, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val billingPeriod: String, val billingCycleCount: Int, val recurrenceMode: Int)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder { fun enableOneTimeProducts() = this; fun build() = PendingPurchasesParams() }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder { private var token = ""; fun setPurchaseToken(t: String) = apply { token = t }; fun build() = AcknowledgePurchaseParams(token) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder { private var type = ""; fun setProductType(t: String) = apply { type = t }; fun build() = QueryPurchasesParams(type) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""; private var type = ""
            fun setProductId(v: String) = apply { id = v }
            fun setProductType(v: String) = apply { type = v }
            fun build() = Product(id, type)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder { private var list = listOf<Product>(); fun setProductList(l: List<Product>) = apply { list = l }; fun build() = QueryProductDetailsParams(list) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val products: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null; private var token: String? = null
            fun setProductDetails(d: ProductDetails) = apply { details = d }
            fun setOfferToken(t: String) = apply { token = t }
            fun build() = ProductDetailsParams(details!!, token)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder { private var list = listOf<ProductDetailsParams>(); fun setProductDetailsParamsList(l: List<ProductDetailsParams>) = apply { list = l }; fun build() = BillingFlowParams(list) }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}
