/*
 * Stand-in for Google Play's billing client (com.android.billingclient:billing), which needs the
 * Play Store's billing service that this build's host, Robolectric, doesn't have. It holds only
 * the members PurchaseActivity calls: it connects, lists the products it holds for the ids asked
 * with their prices, answers every purchase unpaid (USER_CANCELED, no purchase) unless a test sets
 * `paid`, and consumes what was bought. No money moves.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.Locale
import java.util.UUID

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val priceAmountMicros: Long) {
    val price: String = String.format(Locale.US, "$%.2f", priceAmountMicros / 1_000_000.0)
}

class Purchase(val purchaseToken: String)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus: List<String> = listOf()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = BillingFlowParams.Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = ConsumeParams.Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = params.skus.mapNotNull { sku -> products[sku]?.let { SkuDetails(sku, it) } }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        if (owned.containsValue(sku)) return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        if (!paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            val purchase = Purchase(UUID.randomUUID().toString())
            owned[purchase.purchaseToken] = sku
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        owned.remove(params.purchaseToken)
        listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken)
    }

    companion object {
        /** The store's products: id to price in millionths of a dollar. */
        val products = linkedMapOf(
            "donate1" to 990_000L,
            "donate2" to 1_990_000L,
            "donate3" to 4_990_000L,
            "donate4" to 9_990_000L,
            "donate5" to 19_990_000L
        )

        /** Bought and not yet consumed: purchase token to product id. */
        val owned = mutableMapOf<String, String>()

        /** Purchases are answered unpaid unless this is set, which only tests do. */
        var paid = false

        fun newBuilder(context: Context) = Builder(context)
    }
}
