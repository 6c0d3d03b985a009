/*
 * Tracks whether the lifetime pro product is owned and publishes it as an observable
 * EntitlementState. At startup it reads a cached ownership flag and verification time from shared
 * preferences, so a purchase verified within the grace window unlocks pro before billing answers.
 * connectAndQuery connects the billing client if needed, then loads the product's details and
 * price and the owned purchases. Those purchases and purchase-flow updates both go through
 * processPurchases, which acknowledges the purchase, rewrites the cache and sets the status.
 * launchProPurchase only starts a purchase once product details have been loaded.
 */
package com.evberix.dashdog.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Registers itself as its billing client's purchase listener, so completed purchase flows arrive
 * in onPurchasesUpdated; scope runs the preference writes.
 */
class BillingEntitlementManager(
    context: Context,
    private val scope: CoroutineScope
) : PurchasesUpdatedListener {

    companion object {
        const val PRODUCT_PRO_LIFETIME = "dashdog_pro_lifetime"
        private const val PREFS_NAME = "dashdog_entitlements"
        private const val KEY_PRO_OWNED = "pro_owned"
        private const val KEY_LAST_VERIFIED_MS = "last_verified_ms"
        /**
         * That is 604,800,000 ms; a cached purchase last verified longer ago than this no longer
         * counts at startup.
         */
        private const val OFFLINE_GRACE_MS = 7L * 24 * 60 * 60 * 1000 // 7 days offline grace
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must stay below prefs: its initializer reads prefs through loadCachedEntitlement, and Kotlin
     * runs property initializers in declaration order.
     */
    private val _entitlement = MutableStateFlow(loadCachedEntitlement())
    val entitlement: StateFlow<EntitlementState> = _entitlement.asStateFlow()

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .build()

    /**
     * Written from the product details callback and read in launchProPurchase, so volatile makes
     * that write visible to the caller's thread.
     */
    @Volatile
    private var cachedProductDetails: ProductDetails? = null

    fun initialize() {
        connectAndQuery()
    }

    /**
     * Same path as initialize; re-reading owned purchases from billing is what restores an earlier
     * purchase.
     */
    fun restorePurchases() {
        connectAndQuery()
    }

    fun launchProPurchase(activity: Activity) {
        val details = cachedProductDetails
        // No billing flow can be built without details, so this starts a load and reports the
        // catalog as unavailable; the user must try again after the load completes.
        if (details == null) {
            connectAndQuery() // will populate cachedProductDetails on completion
            _entitlement.value = _entitlement.value.copy(
                message = "Play Billing product catalog unavailable in offline/dev build."
            )
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    private fun connectAndQuery() {
        // A client that is already connected skips reconnecting and queries straight away.
        if (billingClient.isReady) {
            queryCatalogAndPurchases()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // On any non-OK setup result nothing is queried, and the cached entitlement stays
                // in effect.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryCatalogAndPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Keep the last entitlement state.
            }
        })
    }

    private fun queryCatalogAndPurchases() {
        // Product details query
        val productQuery = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_PRO_LIFETIME)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        // Only one product is requested, so the first entry is that product; the fallback price is
        // used when it has no one-time offer.
        billingClient.queryProductDetailsAsync(productQuery) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && detailsList.isNotEmpty()) {
                val productDetails = detailsList.first()
                cachedProductDetails = productDetails
                val formattedPrice = productDetails.oneTimePurchaseOfferDetails
                    ?.formattedPrice ?: "$4.99"
                _entitlement.value = _entitlement.value.copy(formattedPrice = formattedPrice)
            }
        }

        // Purchases query for current entitlement truth
        val purchaseQuery = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // Runs independently of the details query; the entitlement status comes only from this
        // result, never from the catalog.
        billingClient.queryPurchasesAsync(purchaseQuery) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases, fromOfflineCache = false)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Non-OK results, such as a cancelled flow, leave the current state untouched.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases, fromOfflineCache = false)
        }
    }

    private fun processPurchases(purchases: List<Purchase>, fromOfflineCache: Boolean) {
        // Only the PURCHASED state counts, so a pending purchase of the product falls through to
        // FREE and clears the cache.
        val proPurchase = purchases.firstOrNull {
            it.products.contains(PRODUCT_PRO_LIFETIME) &&
                it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

        if (proPurchase != null) {
            // Acknowledge if not yet acknowledged
            if (!proPurchase.isAcknowledged) {
                val ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(proPurchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(ackParams) { }
            }
            val newStatus = if (fromOfflineCache) EntitlementStatus.PRO_OFFLINE_GRACE else EntitlementStatus.PRO_ACTIVE
            // The cache write runs later on the IO dispatcher, while the published state changes
            // immediately.
            saveCachedPro(true)
            _entitlement.value = _entitlement.value.copy(status = newStatus)
        } else {
            saveCachedPro(false)
            _entitlement.value = _entitlement.value.copy(status = EntitlementStatus.FREE)
        }
    }

    private fun saveCachedPro(owned: Boolean) {
        // With owned false the timestamp is zeroed, so a later startup cannot land inside the
        // grace window.
        scope.launch(Dispatchers.IO) {
            prefs.edit()
                .putBoolean(KEY_PRO_OWNED, owned)
                .putLong(KEY_LAST_VERIFIED_MS, if (owned) System.currentTimeMillis() else 0L)
                .apply()
        }
    }

    private fun loadCachedEntitlement(): EntitlementState {
        val owned = prefs.getBoolean(KEY_PRO_OWNED, false)
        val lastVerified = prefs.getLong(KEY_LAST_VERIFIED_MS, 0L)
        // Example: verified 8 days ago gives 691,200,000 ms, which exceeds 604,800,000, so the
        // result is FREE; at 6 days it is PRO_OFFLINE_GRACE.
        val withinGrace = owned && (System.currentTimeMillis() - lastVerified) <= OFFLINE_GRACE_MS
        return EntitlementState(
            status = if (withinGrace) EntitlementStatus.PRO_OFFLINE_GRACE else EntitlementStatus.FREE
        )
    }
}
