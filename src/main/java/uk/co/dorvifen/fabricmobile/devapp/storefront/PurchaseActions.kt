/*
 * Builds each purchase action from one string extra through onlineAction, which checks
 * connectivity only when the action runs, not when it is built. Bundle and promo SKUs go through
 * buyProduct. It tries, in order, an IssueBundle whose product carries the SKU, a stored product
 * typed SUBSCRIPTION, and an issue with that productSku, and otherwise broadcasts a snackbar
 * message.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

/*
 * Builders of the deferred purchase actions of StorefrontActivity.handleIntent. Each reads its
 * extra now (a missing extra clears `handled` and gives a no-op) and returns the action, which
 * runs once prices are loaded and shows the offline popup when there is no connection.
 */

fun getStringExtraOrNull(intent: Intent, key: String): String? = intent.extras?.getString(key)

/**
 * Identical to purchasePromoAction: both read sku and leave buyProduct to decide what kind of
 * product it names.
 */
fun purchaseBundleAction(activity: StorefrontActivity, intent: Intent, handled: AtomicBoolean): () -> Unit =
        onlineAction(activity, intent, "sku", handled, R.string.no_internet_connection_buy_issue_reason) { sku ->
            buyProduct(activity, sku)
        }

fun purchasePromoAction(activity: StorefrontActivity, intent: Intent, handled: AtomicBoolean): () -> Unit =
        onlineAction(activity, intent, "sku", handled, R.string.no_internet_connection_buy_issue_reason) { sku ->
            buyProduct(activity, sku)
        }

/**
 * Skips buyProduct's lookup and sends the SKU straight to buySubscription.
 */
fun purchaseSubscriptionAction(activity: StorefrontActivity, intent: Intent, handled: AtomicBoolean): () -> Unit =
        onlineAction(activity, intent, "sku", handled, R.string.no_internet_connection_buy_subscription_reason) { sku ->
            activity.purchaserHelper.buySubscription(activity, sku)
        }

/**
 * Reads a different key and passes the alias, not a SKU, to unlockSpecialSubscription.
 */
fun specialSubscriptionPopupAction(activity: StorefrontActivity, intent: Intent, handled: AtomicBoolean): () -> Unit =
        onlineAction(activity, intent, "specialSubscriptionAlias", handled, R.string.no_internet_connection_buy_subscription_reason) { alias ->
            activity.unlockSpecialSubscription(alias)
        }

private fun onlineAction(activity: StorefrontActivity, intent: Intent, key: String, handled: AtomicBoolean,
                         offlineReason: Int, action: (String) -> Unit): () -> Unit {
    // Captured now, so the returned action keeps this value even if the intent's extras change
    // before it runs.
    val value = getStringExtraOrNull(intent, key)
    if (value == null) {
        Log.e(StorefrontActivity.TAG, "${intent.action}: no '$key' extra")
        // Only ever clears the flag; when the extra is present the flag stays as the caller left
        // it.
        handled.set(false)
        return {}
    }
    return {
        // Checked when the action runs, so a connection lost after the action was built still
        // leads to the popup.
        if (ConnectivityChecker.isConnected(activity.applicationContext)) {
            action(value)
        } else {
            activity.showPopup(activity.getString(R.string.no_internet_connection), activity.getString(offlineReason), "OK")
        }
    }
}

/** Buys the product a SKU names: a bundle, a subscription or an issue's in-app product. */
private fun buyProduct(activity: StorefrontActivity, sku: String) {
    val helper = activity.purchaserHelper
    val database = DatabaseController(RealmDatabaseService())
    // Tries both boolean variants of getProductForBundle for each bundle, in declaration order;
    // the first bundle with a matching productSku wins.
    val bundle = IssueBundle.values().firstOrNull { bundle ->
        listOf(true, false).any { helper.getProductForBundle(bundle, it)?.productSku == sku }
    }
    val issue = database.getIssues().firstOrNull { it.productSku == sku }
    when {
        // A bundle match wins even when an issue or a subscription product shares the same SKU.
        bundle != null -> helper.makePurchaseForBundle(bundle, 3)
        database.getProduct(sku)?.productType == PurchasableProductType.SUBSCRIPTION -> helper.buySubscription(activity, sku)
        issue != null -> helper.buyIssue(activity, issue.id)
        else -> {
            Log.e(StorefrontActivity.TAG, "No product to buy for SKU $sku")
            // Only receivers registered with this app's LocalBroadcastManager for showSnackbar get
            // this message.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("showSnackbar").putExtra("genericSnackbarMessage",
                    activity.getString(R.string.storefront_purchase_issue_deeplink_error_no_matching_issue)))
        }
    }
}
