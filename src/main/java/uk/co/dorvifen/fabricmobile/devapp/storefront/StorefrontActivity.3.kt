package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

/**
 * Storefront screen that routes its string intent actions to storefront, download, purchase and
 * popup handlers, and listens for navigation selections and inbox updates.
 */
class StorefrontActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    /* Carousel Stuff */
    private var carouselTimer: Timer? = null

    /* Purchasing Stuff */
    private var inAppPurchasePricesLoaded = false
    private var subscriptionPricesLoaded = false
    private var ignorePurchasingSnackbars = false
    private var deepLinkHandled = false
    internal var isActivelySubscribed = false
    internal lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    /**
     * Dismisses the price loading dialog on a price lookup failure so it does not stay on screen.
     */
    private fun runAfterPricesModifiedFailure() {
        Log.e(TAG, "Run after prices modified failure")
        deepLinkLoadingDialog?.dismiss()
    }

    private var deepLinkLoadingDialog: DialogFragment? = null
    private fun showDeepLinkLoadingDialog() {
        // The null check keeps a second call from stacking another loading dialog on top of the
        // first.
        if (deepLinkLoadingDialog == null) {
            deepLinkLoadingDialog = LoadingPricesFragment.newInstance()
            deepLinkLoadingDialog?.show(supportFragmentManager, "fragname")
        }
    }

    /**
     * Replies to a "subscriptionCheck" intent with a local broadcast of the current subscription
     * flag; only receivers in this process get it.
     */
    private fun runSubscriptionCheck() {
        val intent = Intent("subscriptionCheckResponse")
        intent.putExtra("isActiveSubscriber", isActivelySubscribed)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /* Database stuff */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /* Intent handling */
    fun handleIntent(intent: Intent): Boolean {

        // Only the extra keys are logged, not their values.
        Log.v(TAG, "Handling intent: ${intent.action} extras:${intent.extras?.keySet()?.joinToString(",")}")
        // An AtomicBoolean rather than a local Boolean, so the same object can be handed to the
        // purchase action builders below. It starts true, and the else branch here clears it.
        val handled = AtomicBoolean(true)
        // Footer and carousel taps are only flagged inside the when; their media extras are read
        // after it.
        var mediaTap = false

        when (intent.action) {

            "openIssue" -> {
                openIssue(intent.getStringExtra("issueId"))
            }

            "openDynamicScreen" -> {
                openDynamicScreen(intent)
            }

            "switchTab" -> {
                switchTab(intent.getStringExtra("tabTitle"))
            }

            "downloadIssue" -> {
                downloadIssue(intent)
            }

            "retryDownloadIssue" -> {
                retryIssue(intent, false)
            }

            "cancelIssueUpdate" -> {
                cancelIssueDownload(intent.getStringExtra("issueId"), true)
            }

            "cancelIssueDownload" -> {
                cancelIssueDownload(intent.getStringExtra("issueId"), false)
            }

            "retryIssueUpdate" -> {
                retryIssue(intent, true)
            }

            "updateIssue" -> {
                updateIssue(intent)
            }

            "pauseTimer",
            "disableTimer" -> {
                // Pausing and disabling both just cancel the timer; neither clears the reference.
                carouselTimer?.cancel()
            }
            "restartTimer" -> {
                setupCarouselTimer(20000, 10000)
            }

            "footerTap",
            "carouselTap" -> {
                mediaTap = true
            }
            "coverTap" -> {
                onCoverTap(intent)
            }

            "purchaseBundle" -> {
                // The list holds the two flag values as they are when this intent is handled.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded),
                        intent,
                        purchaseBundleAction(this, intent, handled))
            }

            "purchaseSingle" -> {

                // When both extras are present, issueId wins over issueLegacyId. With neither,
                // nothing happens, yet the intent still counts as handled.
                if(intent.hasExtra("issueId") or intent.hasExtra("issueLegacyId")) {

                    val issue: Issue? = if(intent.hasExtra("issueId")){
                        DatabaseController(databaseService).getIssue(intent.getStringExtra("issueId"))
                    }else{
                        DatabaseController(databaseService).getIssue(null, intent.getStringExtra("issueLegacyId"))
                    }

                    if(issue != null) {
                        if (issue.owned) {
                            // An owned issue that is not yet downloaded opens its preview; a
                            // downloaded one opens straight away.
                            if (issue.downloadStatus != Issue.DownloadStatus.DOWNLOADED){
                                seeInsideIssue(issue.id)
                            } else {
                                openIssue(issue.id)
                            }
                        } else {
                            // Offline, a popup is shown instead of starting a purchase.
                            if (ConnectivityChecker.isConnected(applicationContext)) {
                                purchaserHelper.buyIssue(this, issue.id)
                            } else {
                                showPopup(getString(R.string.no_internet_connection), getString(R.string.no_internet_connection_buy_issue_reason), "OK")

                            }
                        }
                    }else{
                        showSnackbar(getString(R.string.storefront_purchase_issue_deeplink_error_no_matching_issue))
                    }
                }
            }

            "purchasePromo" -> {
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded),
                        intent,
                        purchasePromoAction(this, intent, handled))
            }

            "unlockSingle" -> {
                if (intent.hasExtra("specialIapAlias")) {
                    unlockIssue(intent.getStringExtra("specialIapAlias"))
                }
            }

            "unlockAllIssues" -> {
                unlockAllIssues()
            }

            "subsLogin" -> {
                openManageAccount()
            }

            "subsInfo" -> {
                openSimpleWebViewActivity(getString(R.string.more_subs_terms_url))
            }

            "purchaseSubscription" -> {
                // Subscription purchases wait on subscription prices only, not in-app prices.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded),
                        intent,
                        purchaseSubscriptionAction(this, intent, handled))
            }


            "subscriptionModified" -> {
                // Missing extras default to not subscribed and a start time of 0.
                onSubscriptionStatusModified(
                        intent.getBooleanExtra("isActiveSubscriber", false),
                        intent.getLongExtra("subscriberSince", 0)
                )
            }

            "onPrices" -> {
                // "onPrices" and "pricesModified" take the same path.
                runAfterPricesModified(intent.getStringExtra("onPricesType"))
            }

            "pricesModified" -> {
                runAfterPricesModified(intent.getStringExtra("onPricesType"))
            }


            "SkuDetailsResponseListenerFailure" -> {
                runAfterPricesModifiedFailure()
            }

            "subscriptionCheck" -> {
                runSubscriptionCheck()
            }

            /* Custom popup intents */
            "thirdPartyOffer" -> {
                // Third-party offers wait on subscription prices only.
                runOrWaitUntilPricesAreLoaded(subscriptionPricesLoaded,
                        intent,
                        {
                            parseThirdPartyOffer(intent)
                        })
            }

            "genericPopup" -> {
                showPopup(intent.getStringExtra("genericPopupTitle"),
                        intent.getStringExtra("genericPopupMessage"),
                        intent.getStringExtra("genericPopupPositive") ?: "OK")
            }

            "cycPopup",
            "bibPopup",
            "cysePopup" -> {
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded),
                        intent,
                        {
                            // One lambda serves all three popup actions, so it switches on the
                            // action again to pick the bundle.
                            when (intent.action) {
                                "cycPopup" -> showBundleDialog(IssueBundle.CYC)
                                "cysePopup" -> showBundleDialog(IssueBundle.CYSE)
                                "bibPopup" -> showBundleDialog(IssueBundle.BIB)
                            }
                        })
            }

            "specialSubscriptionPopup" -> {
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded),
                        intent,
                        specialSubscriptionPopupAction(this, intent, handled))
            }

            "debugDialog" -> {
                val debugString = intent.getStringExtra("debugString")
                showSnackbar(debugString)
            }

            "showSnackbar" -> {
                // All generic snackbars are dropped while ignorePurchasingSnackbars is set.
                if (!ignorePurchasingSnackbars) {
                    if (intent.hasExtra("genericSnackbarTime")) {
                        showSnackbar(intent.getStringExtra("genericSnackbarMessage"),
                                intent.getIntExtra("genericSnackbarTime", Snackbar.LENGTH_INDEFINITE))
                    } else {
                        showSnackbar(intent.getStringExtra("genericSnackbarMessage"))
                    }
                }
            }

            "lowSpaceWarning" -> {
                showLowSpaceWarning(intent.getStringExtra("spaceRemainingString"))
            }
            "lowSpaceError" -> {
                showLowSpaceError(intent.getStringExtra("spaceRemainingString"))
            }
            "noInternetPopup" -> {
                showPopup(getString(R.string.no_internet_connection),
                        intent.getStringExtra("noInternetPopupReason"),
                        "OK")
            }

            "com.immediate.imcreader.HISTORIC_PAGE_MODIFIED" -> {
                // Without the page extra, -1 is passed on.
                storeHistoricPage(intent.getIntExtra("com.immediate.imcreader.HISTORIC_PAGE", -1))
            }

            "issueDeeplink" -> {
                onIssueDeeplinkOpen(intent.getStringExtra("issueId"))
            }

            "showDatacapture" -> {
                showDataCapture()
            }

            "dataCaptureActionCompleted" -> {
                handleDataCaptureAction(intent)
            }

            "issueHasBeenArchived" -> {
                archiveIssue(intent)
            }

            "finishedRefreshing" -> {
                onFinishReadingFeed(true)
            }

            "finishedRefreshingNoChanges" -> {
                onFinishReadingFeed(false)
            }

            "NoConnection" -> {
                onRefreshFailure()
            }

            "broadcastRefreshPurchases" -> {
                Log.i(TAG, "Refreshing purchases from broadcast...")
                purchaserHelper.updatePurchasesAndSubscriptions()
            }

            "unsupportedIssue" -> {
                showSnackbar("Unsupported issue: ${intent.getStringExtra("issueId")}")
            }

            else -> {
                // An unknown action leaves the intent data in place and makes this method return
                // false.
                handled.set(false)
            }
        }

        if (mediaTap) {
            val mediaLink = getStringExtraOrNull(intent, "mediaLink")
            val mediaAction = getStringExtraOrNull(intent, "mediaAction")
            val mediaAdaptDeep = getStringExtraOrNull(intent, "mediaAdaptDeepLink")

            when (intent.action) {
                "footerTap" ->
                    onFooterTap(mediaLink, mediaAction, mediaAdaptDeep)
                "carouselTap" ->
                    onCarouselTap(mediaLink, mediaAction, mediaAdaptDeep)
            }

        }

        // A recognised intent has its data dropped so it is not handled again
        if (handled.get()) {
            intent.data = null
        }

        // This is set for every intent, recognised or not.
        deepLinkHandled = true
        return handled.get()
    }

    /* General variables */
    companion object {
        /**
         * Example: "Fabric.StorefrontActivity".
         */
        val TAG = "Fabric.${StorefrontActivity::class.java.simpleName}"

        /**
         * Appends the platform query parameter, choosing "&" when a query is already present.
         * Examples: "page" becomes "page?platform=android", and "page?a=1" becomes
         * "page?a=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url: String): String {
            if (url.contains("?")) {
                return "$url&platform=android"
            } else {
                return "$url?platform=android"
            }
        }
    }
}
