/*
 * Runs a donation screen on Google Play Billing. onCreate connects a BillingClient; on success
 * querySkuDetails fetches products donate1 to donate5 and adds a price button for each, cheapest
 * first, and each button calls donate. Finished purchases reach purchaseUpdateListener, which
 * gives each to handlePurchase to count it, show purchase_done and consume it. A failed
 * connection, query or purchase hides the product list, shows an error text and finishes the
 * activity after 2000 ms. The activity keeps itself in immersive full screen, hiding the system
 * bars again after they reappear.
 */
package com.zalranor.ballsortmax

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class PurchaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate; every later billing call depends on it.
     */
    lateinit var billingClient: BillingClient

    /**
     * An OK result with a null purchase list falls through to purchaseError, as does any code
     * other than OK or USER_CANCELED.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for(purchase in purchases)
                handlePurchase(purchase)
        }
        else if (billingResult.responseCode ==
            BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to show.
        } else {
            purchaseError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        hideSystemUI()

        // When the fullscreen flag is cleared, for example by the user revealing the bars, they
        // are hidden again after 2000 ms.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        hideSystemUI()
                    }
                }, 2000)
            }
        }

        setContentView(R.layout.activity_purchase)

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()

        // Setup finishes asynchronously, and products are queried only after an OK result.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                } else {
                    connectionError()
                }
            }
            // A lost connection is handled like a failed setup and ends the screen.
            override fun onBillingServiceDisconnected() {
                connectionError()
            }
        })
    }

    /**
     * Differs from purchaseError only in which error text it shows; both close the activity after
     * 2000 ms.
     */
    fun connectionError() {
        findViewById<ScrollView>(R.id.products_scroll).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.connection_error).visibility = View.VISIBLE
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 2000)
    }

    fun purchaseError() {
        findViewById<ScrollView>(R.id.products_scroll).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.purchase_error).visibility = View.VISIBLE
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 2000)
    }


    fun querySkuDetails() {
        val skuList: MutableList<String> = mutableListOf()
        // Builds the product ids donate1 through donate5.
        for(i in 1..5)
            skuList.add("donate" + i)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    if(billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        val scrollLayout = findViewById<LinearLayout>(R.id.products_scroll_layout)
                        if(skuDetailsList.size > 1)
                            // priceAmountMicros is in millionths of the currency unit, so 0.99 is
                            // 990000; sorting ascending puts the cheapest button first.
                            skuDetailsList.sortBy { it.priceAmountMicros.toFloat() }
                        for (sku in skuDetailsList) {
                            val button = Button(this@PurchaseActivity)
                            button.text = sku.price
                            // Each listener captures its own sku, so the button buys the product
                            // whose price it shows.
                            button.setOnClickListener { donate(sku) }
                            scrollLayout.addView(button)
                        }
                    }
                    else {
                        connectionError()
                    }
                }
            }
        )
    }


    fun donate(skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // This code only tells whether the flow started; the purchase outcome arrives later in
        // purchaseUpdateListener.
        val responseCode = billingClient.launchBillingFlow(this, flowParams).responseCode
        // ITEM_ALREADY_OWNED is not treated as an error, so the screen stays open.
        if(responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            purchaseError()
    }

    fun onBackButton(view: View) {
        finish()
    }

    /**
     * Counts purchases rather than amounts: any product raises the stored "donate" value by one,
     * for example from 2 to 3.
     */
    private fun handlePurchase(purchase: Purchase) {
        val settings = getSharedPreferences(levelFileName, MODE_PRIVATE)
        val editor = settings.edit()
        var totalDonated = settings.getInt("donate", 0)
        editor.putInt("donate", totalDonated + 1)
        editor.apply()
        findViewById<ScrollView>(R.id.products_scroll).visibility = View.INVISIBLE
        findViewById<Button>(R.id.backButton).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.purchase_done).visibility = View.VISIBLE
        // Finishes after 3000 ms, a longer delay than the error paths, while consumption continues
        // asynchronously.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 3000)

        // Consume the purchase so the same donation can be bought again.
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        val listener = ConsumeResponseListener { billingResult, outToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Nothing further to do once consumed.
            }
        }

        billingClient.consumeAsync(consumeParams, listener)

    }

    /**
     * The layout flags keep content sized as if the bars were hidden, so it does not shift when
     * the bars show or hide.
     */
    fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
