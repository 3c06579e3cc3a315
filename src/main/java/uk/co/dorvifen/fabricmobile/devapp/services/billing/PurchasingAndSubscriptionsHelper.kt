package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import store.AppStore
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Buys issues, bundles and subscriptions from the app store, keeps the stored prices and purchases
 * in step with what the store says, and tells the storefront through local broadcasts.
 */
class PurchasingAndSubscriptionsHelper(private val context: Context) {

    private val database get() = DatabaseController(RealmDatabaseService())

    init {
        // The store answers the connection later on the main thread, as a billing client does;
        // prices and purchases are loaded once it is connected.
        Handler(Looper.getMainLooper()).post {
            Log.i(TAG, "Connected to the store")
            refreshSkuDetails()
            updatePurchasesAndSubscriptions()
        }
    }

    /**
     * Writes the store's prices into the stored products, then broadcasts "onPrices" once per
     * product type, or "SkuDetailsResponseListenerFailure" when the store cannot answer.
     */
    fun refreshSkuDetails() {
        val products = database.getProducts()
        val prices = AppStore.prices(products.map { it.productSku })
        if (prices == null) {
            Log.e(TAG, "Store price look-up failed")
            broadcast(Intent("SkuDetailsResponseListenerFailure"))
            return
        }
        for (product in products) {
            val price = prices[product.productSku] ?: continue
            product.priceTag = price.priceTag
            product.priceMicros = price.priceMicros
            product.currencyCode = price.currencyCode
            database.updateProduct(product)
        }
        Log.i(TAG, "Priced ${prices.size} of ${products.size} products")
        PurchasableProductType.values().forEach {
            broadcast(Intent("onPrices").putExtra("onPricesType", it.name))
        }
    }

    /**
     * Records what the store says is owned: the purchases, the issues they unlock, and the
     * subscription state ("subscriptionModified", subscriberSince in epoch seconds).
     */
    fun updatePurchasesAndSubscriptions() {
        val owned = AppStore.purchases()
        val purchases = database.getProducts().mapNotNull { product ->
            owned[product.productSku]?.let { PurchasedProduct(purchasableProduct = product, purchaseTime = it) }
        }
        database.setPurchases(purchases)

        var issuesChanged = false
        for (issue in database.getIssues()) {
            if (!issue.owned && purchases.any { unlocks(it, issue) }) {
                issue.owned = true
                database.updateIssue(issue)
                issuesChanged = true
            }
        }
        if (issuesChanged) {
            broadcast(Intent("issueModified"))
        }

        val subscriptions = purchases.filter { it.purchasableProduct.productType == PurchasableProductType.SUBSCRIPTION }
        Log.i(TAG, "Store reports ${purchases.size} purchases, ${subscriptions.size} subscriptions")
        broadcast(Intent("subscriptionModified")
                .putExtra("isActiveSubscriber", subscriptions.isNotEmpty())
                .putExtra("subscriberSince", (subscriptions.minOfOrNull { it.purchaseTime } ?: 0L) / 1000))
    }

    fun buyIssue(activity: Activity, issueId: String) {
        val sku = database.getIssue(issueId)?.productSku
        if (sku == null) {
            Log.e(TAG, "Issue $issueId has no product to buy")
            snackbar("This issue is not for sale")
        } else {
            purchase(sku)
        }
    }

    fun buySubscription(activity: Activity, sku: String) {
        purchase(sku)
    }

    fun makePurchaseForBundle(bundle: IssueBundle, origin: Int) {
        Log.i(TAG, "Buying bundle $bundle (origin $origin)")
        val product = getProductForBundle(bundle, true)
        if (product == null) {
            snackbar("This bundle is not for sale")
        } else {
            purchase(product.productSku)
        }
    }

    /**
     * The stored product whose SKU ends with the bundle's suffix; with includeTestProduct a test
     * product (suffix followed by "2") wins when there is one.
     */
    fun getProductForBundle(bundle: IssueBundle, includeTestProduct: Boolean): PurchasableProduct? {
        val suffix = "." + BUNDLE_SUFFIXES.getValue(bundle)
        val products = database.getProducts()
        return products.firstOrNull { includeTestProduct && it.productSku.endsWith(suffix + "2") }
                ?: products.firstOrNull { it.productSku.endsWith(suffix) }
    }

    /**
     * The issues the bundle would unlock: unowned, not free regular issues (CYC) or specials
     * (CYSE), or the regular issues published in the past year (BIB).
     */
    fun getIssuesForBundleOffer(bundle: IssueBundle): List<Issue> {
        val issues = database.getIssues()
        val now = System.currentTimeMillis() / 1000
        return when (bundle) {
            IssueBundle.CYC -> issues.filter { !it.special && !it.owned && !it.free }
            IssueBundle.CYSE -> issues.filter { it.special && !it.owned && !it.free }
            IssueBundle.BIB -> issues.filter { !it.special && it.publishDate in (now - YEAR_SECONDS)..now }
        }
    }

    private fun purchase(sku: String) {
        if (AppStore.purchase(sku)) {
            Log.i(TAG, "Purchased $sku")
            updatePurchasesAndSubscriptions()
        } else {
            Log.w(TAG, "Purchase of $sku not completed")
            snackbar("Purchase not completed: no payment was taken")
        }
    }

    /** Whether a purchase gives the issue: its own product, a bundle covering it, a subscription since. */
    private fun unlocks(purchase: PurchasedProduct, issue: Issue): Boolean {
        val sku = purchase.purchasableProduct.productSku
        val boughtAt = purchase.purchaseTime / 1000
        if (issue.productSku == sku) return true
        if (purchase.purchasableProduct.productType == PurchasableProductType.SUBSCRIPTION) {
            return issue.publishDate >= boughtAt
        }
        val bundle = BUNDLE_SUFFIXES.entries.firstOrNull { sku.endsWith("." + it.value) || sku.endsWith("." + it.value + "2") }?.key
        return when (bundle) {
            IssueBundle.CYC -> !issue.special && issue.publishDate <= boughtAt
            IssueBundle.CYSE -> issue.special && issue.publishDate <= boughtAt
            IssueBundle.BIB -> !issue.special && issue.publishDate in (boughtAt - YEAR_SECONDS)..boughtAt
            else -> false
        }
    }

    private fun snackbar(message: String) {
        broadcast(Intent("showSnackbar").putExtra("genericSnackbarMessage", message))
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        private val TAG = "Fabric." + PurchasingAndSubscriptionsHelper::class.java.simpleName
        private const val YEAR_SECONDS = 365L * 24 * 60 * 60
        private val BUNDLE_SUFFIXES = mapOf(
                IssueBundle.CYC to "allbackissues",
                IssueBundle.CYSE to "allspecials",
                IssueBundle.BIB to "bib")
    }
}
