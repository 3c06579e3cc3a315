package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.immediate.imcreader.renderer.RendererActivity
import com.urbanairship.richpush.RichPushInbox
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity

class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {
    private lateinit var issueDownloadManager: IssueDownloadManager
    private var deepLinkLoadingDialog: DialogFragment? = null
    private var deeplinkToOpenAfterPriceRefresh: String? = null
    private var inAppPurchasePricesLoaded: Boolean = false
    private var subscriptionPricesLoaded: Boolean = false
    lateinit var tabsList: List<StorefrontTab>
    var isActivelySubscribed: Boolean = false
    private var historicTabIndex: Int = -1
    private var mDrawerLayout: DrawerLayout? = null
    private var currentlyOpenIssueId: String? = null
    private var activeBackButtonCallback: OnBackPressedCallback? = null
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private val intentsToProcessAfterPrices: MutableList<Intent> = ArrayList()

    companion object {
        val TAG = "Fabric.${StorefrontActivity::class.java.simpleName}"
    }

    /**
     * Called when product prices have been modified.
     */
    private fun runAfterPricesModified(productType: String?) {
        Log.i(TAG, "Prices have been modified: '$productType'")

        if (productType != null) {
            // Any other product type leaves both flags unchanged.
            when (PurchasableProductType.fromString(productType)) {
                PurchasableProductType.INAPPPURCHASE -> inAppPurchasePricesLoaded = true
                PurchasableProductType.SUBSCRIPTION -> subscriptionPricesLoaded = true
                else -> {}
            }
        }

        // Each price type sets its own flag, and nothing here resets them. Once both are true,
        // every later call runs this whole block again, including a call with a null or unknown
        // product type.
        if (inAppPurchasePricesLoaded && subscriptionPricesLoaded) {
            // Prices have (now) been modified
            deepLinkLoadingDialog?.dismiss()

            val databaseController = DatabaseController(databaseService)

            // Handle any intents that were waiting for the prices
            for (intent in intentsToProcessAfterPrices) {
                // Waiting intents are replayed in the order they were queued.
                handleIntent(intent)
            }

            // A missing preference counts as not yet shown.
            val shownDeferredDeepLinkOffer = databaseController.getBooleanPreference("hasShownDeferredDeepLinkOffer")
                ?: false

            if (shownDeferredDeepLinkOffer) {
                // Already shown
                if (deeplinkToOpenAfterPriceRefresh != null) {
                    Log.w(TAG, "Not showing offer; already shown deferred deep link offer")
                }
            } else {
                deeplinkToOpenAfterPriceRefresh?.let {
                    Log.i(TAG, "- Now opening prices modified deep link")
                    // Automatically open it now.
                    startActivity(UriIntentMapper(applicationContext, IntentHelper()).createStorefrontIntent(Uri.parse(it)))
                    // Cleared so a later price update cannot start the same link again.
                    deeplinkToOpenAfterPriceRefresh = null
                }
            }

            // This is set the first time both price sets are in, even when no deep link is
            // waiting. A deferred link stored after that is only logged and never auto-opened.
            databaseController.setBooleanPreference("hasShownDeferredDeepLinkOffer", true)
        }
    }

    /**
     * Show a low space warning dialog based on the amount of space left.
     */
    private fun showLowSpaceWarning(spaceLeft: String) {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("Low storage warning")
        dialog.setMessage("Your device is running low on space.\nYou have $spaceLeft available.\nTo continue to enjoy our magazine issues, we recommend having at least 500MB of free space")
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialog.show()
    }

    /**
     * Show a low space error dialog based on the amount of space left.
     */
    private fun showLowSpaceError(spaceLeft: String) {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("Low storage error")
        dialog.setMessage("Your device does not have enough storage space to download this issue.\nYou have $spaceLeft available on your device. Please make sure you have 250MB available to complete your download.")
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialog.show()
    }

    /**
     * Handle the footer tap, log the pressed banner and then pass on to handleFooterOrCarouselTap
     */
    private fun onFooterTap(
        identifier: String?,
        linkAction: String?,
        deeplink: String?,
    ) {
        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)
        // This needs tabsList initialised and the pager's current item within its bounds.
        // Otherwise the lateinit access or the list index throws.
        val currentTabTitle = tabsList[storefrontViewPager.currentItem].title
        FabricEventLogger.getInstance(applicationContext).logAction(
            "Component - Bottom banner",
            "Banner tapped",
            identifier,
            mapOf(Pair(7, currentTabTitle))
        )

        handleFooterOrCarouselTap(identifier, linkAction, deeplink)
    }

    /**
     * Handle the carousel tap
     */
    private fun onCarouselTap(
        identifier: String?,
        linkAction: String?,
        deeplink: String?,
    ) {
        handleFooterOrCarouselTap(identifier, linkAction, deeplink)
    }

    /**
     * Handle a graphics carousel tap, tapped banner or footer.
     */
    private fun handleFooterOrCarouselTap(
        identifier: String?,
        linkAction: String?,
        deeplink: String?,
    ): Boolean {
        val intentHelper = IntentHelper()
        val uriIntentMapper =
            UriIntentMapper(applicationContext, intentHelper)
        // First check if there is a deep link specified
        if (deeplink?.isNotEmpty() == true) {
            val parsedUri = Uri.parse(deeplink)
            startActivity(uriIntentMapper.createStorefrontIntent(parsedUri))
            return true
        }

        // If not, apply the linkAction if any
        when (linkAction) {
            "specialbuy", "buy" -> {
                if (identifier?.isNotEmpty() == true) {
                    val intent = Intent("purchaseSingle")
                    intent.putExtra("issueLegacyId", identifier)

                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    return true
                }
            }

            "subscribePage" -> {
                val intent = Intent("switchTab")
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                return true
            }

            else -> return false
        }

        // This is reached only for a buy or specialbuy action with a null or empty identifier.
        return false
    }

    /**
     * Respond to a data capture result received in an intent.
     */
    private fun handleDataCaptureAction(intent: Intent) {
        // Handle data capture-related stuff
        if(intent.getBooleanExtra("datacaptureSent", false)) {
            showSnackbar("Thank you")
        }

        if(intent.getBooleanExtra("dataCapturePermanentlyDisable", false)) {
            removeDataCaptureOption()
        }
    }

    /**
     * Remove the data capture option from the navigation drawer.
     */
    private fun removeDataCaptureOption() {
        // With no drawer layout this does nothing.
        val navigationView = mDrawerLayout?.findViewById<NavigationView>(com.magazinecloner.yourhome.R.id.nav_view)
        if (navigationView != null) {
            navigationView.menu?.findItem(R.id.drawer_promotions)?.isVisible = false
        }
    }

    /**
     * Called via a deep link for opening an issue.
     */
    private fun onIssueDeeplinkOpen(issueId: String) {
        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(null, issueId)
        if (issue != null) {
            // Only a fully downloaded owned issue opens here. Unlike onCoverTap, an issue needing
            // an update goes to see inside. An unknown ID does nothing.
            if (issue.owned && issue.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                // Open issue contents
                openIssue(issue.id)
            } else {
                // Open see inside
                seeInsideIssue(issue.id)
            }
        }
    }

    /**
     * Called whenever the user clicks on the cover of an issue.
     */
    private fun onCoverTap(intent: Intent) {
        val issueId = intent.getStringExtra("issueId")

        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(issueId)
        if (issue != null) {
            // An owned issue opens directly even if it needs an update.
            if (issue.owned && listOf(Issue.DownloadStatus.DOWNLOADED, Issue.DownloadStatus.UPDATE_NEEDED).contains(issue.downloadStatus)) {
                // Open issue contents
                openIssue(issueId!!)
            } else {
                // Open see inside
                seeInsideIssue(issueId!!)
            }
        }
    }

    /**
     * Override the back button so that it will switch to the specified historic tab, instead of the default behavior,
     * when pressing the back button.
     */
    private fun overrideBackButtonAndSwitchTab(desiredTabIndex: Int) {
        Log.i(TAG, "Setting up a back button override")

        // The callback starts enabled and disables itself after one use. Only the next back press
        // switches tabs; later presses fall back to the default behaviour.
        activeBackButtonCallback = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.i(TAG, "Back button override")
                goToTab(desiredTabIndex)
                this.isEnabled = false
            }
        }

        // Each call registers another callback tied to this activity's lifecycle. The dispatcher
        // runs the most recently added enabled one first.
        onBackPressedDispatcher.addCallback(this, activeBackButtonCallback!!)
    }

    /**
     * Switch to the tab with the given title.
     */
    private fun switchTab(desiredTabTitle: String?) {
        Log.i(TAG, "Switching tab...")
        if (desiredTabTitle == null) {
            Log.e(TAG, "- Tab title parameter was null")
            return
        }
        val storefrontViewPager: CustomViewPager? = findViewById(R.id.storefront_view_pager)
        // A missing pager gives -1, which stops the switch.
        val currentTabIndex: Int = storefrontViewPager?.currentItem ?: -1
        if (currentTabIndex < 0) {
            Log.e(TAG, "- Could not get current tab index from storefront_view_pager")
            return
        }
        val storefrontTabs = findViewById<TabLayout?>(R.id.storefront_tab_layout)
        if (storefrontTabs != null) {
            for ((index, tab) in tabsList.withIndex()) {
                // Titles are compared case-insensitively, and the first differing match wins.
                if (tab.title.lowercase(Locale.getDefault()) == desiredTabTitle.lowercase(
                        Locale.getDefault()
                    )
                ) {
                    Log.v(TAG, "- Going to $desiredTabTitle tab (index $index)")
                    // A title match on the current tab keeps the loop going. A later tab with the
                    // same title can still be chosen; otherwise the not-found warning is also
                    // logged.
                    if (currentTabIndex != index) {
                        goToTab(index)
                        when (tabsList[index].displayType) {
                            StorefrontTabDisplayType.MORE,
                            StorefrontTabDisplayType.SUBSCRIBE -> {
                                // The back button should override the standard one and go to the current tab
                                overrideBackButtonAndSwitchTab(currentTabIndex)
                            }

                            else -> {}
                        }

                        return
                    } else {
                        Log.w(TAG, "- Same tab selected?")
                    }
                }
            }

            Log.w(TAG, "- Could not find tab with title of $desiredTabTitle")
        }
    }


    /**
     * Update the stored subscription status, the footer and the tab list when the subscription status changes.
     */
    private fun onSubscriptionStatusModified(subscriptionActive: Boolean, subscriptionEnd: Long?) {
        val previouslyActivelySubscribed = this.isActivelySubscribed
        this.isActivelySubscribed = subscriptionActive

        // Update the "last known" status or active status in preferences
        val databaseController = DatabaseController(databaseService)
        // This is stored before the change check, so an unchanged status is still persisted.
        databaseController.setBooleanPreference("lastSubscriptionStatus", subscriptionActive)

        // When the status has not changed, the footer and tabs are left alone.
        if (subscriptionActive == previouslyActivelySubscribed) {
            return
        }

        // Set up the footer for the new subscription status
        setupFooter(subscriptionActive)

        if (subscriptionActive) {
            // The end time is in seconds and Date needs milliseconds, so 1_700_000_000 becomes
            // 1_700_000_000_000. A null end time gives 0, the epoch.
            val subscriptionEndTime = Date((subscriptionEnd ?: 0L) * 1000)
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            Log.i(TAG, "Subscription modified: Subscriber since ${dateFormat.format(subscriptionEndTime)}")

            // Reduce the tabs list to remove the subscribe tab
            val tabsListWithoutSubscribeTab = tabsList.filter { tab -> tab.title.lowercase(Locale.getDefault()) != "subscribe" }.toList()
            if (tabsListWithoutSubscribeTab.size != tabsList.size) {
                Log.v(TAG, "Removing subs tab and refreshing tab list")
                tabsList = tabsListWithoutSubscribeTab

                // Reset the historic tab index
                historicTabIndex = 0

                // Refresh the tabs
                refreshTabList()
            }
        } else {
            Log.i(TAG, "Subscription modified: Not a subscriber")
            // When not subscribed, the full tab list, including any subscribe tab, is reloaded
            // from the database.
            tabsList = DatabaseController(databaseService).getStorefrontTabs()
            refreshTabList()
        }
    }

    /**
     * Open the see inside screen for an issue.
     */
    private fun seeInsideIssue(issueId: String) {
        Log.d(TAG, "Opening see inside for issue $issueId")

        val intent = Intent(this, SeeInsideActivity::class.java)
        intent.putExtra("issueId", issueId)
        intent.putExtra("isSubscriber", this.isActivelySubscribed)

        // The result comes back to this activity with request code 1002.
        startActivityForResult(intent, 1002)
    }

    /**
     * Open a locally stored issue in the renderer.
     */
    private fun openIssue(issueId: String, desiredPage: Int? = null) {
        Log.d(TAG, "Opening issue $issueId")

        val databaseController = DatabaseController(databaseService)

        val legacyIssue = databaseController.getLegacyIssue(issueId)
        if (legacyIssue == null) {
            Log.e(TAG, "Legacy issue from issue ID was null")
            return
        }

        val issue = databaseController.getIssue(issueId)
        if (issue == null) {
            Log.e(TAG, "Issue from issue ID was null")
            return
        }

        // This is recorded before the directory and content object checks, so it stays set even
        // when the renderer is never started.
        currentlyOpenIssueId = issue.id

        val issueDirectoryName = issue.legacyRootDirectory?.path
        if (issueDirectoryName == null) {
            Log.e(TAG, "Issue directory from issue was null")
            return
        }

        val parcelableIssue = legacyIssue.toParcelableIssue(
            IssueDownloadManager.getStorageAreaAmbivalentFilePath(
                applicationContext,
                IssueDownloadManager.ISSUES_DIRECTORY_NAME,
                issueDirectoryName,
            )
        )
        // Legacy issue IDs are parsed as longs
        parcelableIssue.issueId = java.lang.Long.parseLong(issue.legacyIssueId ?: "0")

        val contentObject = databaseController.getContentObject(issueId)
        // Without a content object there is no view event and the renderer is not opened.
        if (contentObject != null) {
            FabricEventLogger.getInstance(applicationContext).logIssueView(
                contentObject,
                issue
            )

            // An explicit page beats the last opened page, which beats the first page. For
            // example, desiredPage null with lastOpenedPage 12 opens page 12.
            val desiredStartingPage = desiredPage ?: issue.lastOpenedPage ?: 0
            Log.i(TAG, "- Page to open will be $desiredStartingPage")

            val intent = Intent(this, RendererActivity::class.java)
            intent.putExtra("com.immediate.imcreader.ORM_ISSUE", parcelableIssue)
            intent.putExtra("com.immediate.imcreader.ISSUE_PAGE", desiredStartingPage)

            startActivity(intent)
        }
    }

    /**
     * Called when a download or update is cancelled for an issue
     */
    private fun cancelIssueDownload(issueId: String, updateOnly: Boolean) {
        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(issueId)
        if (issue != null) {
            val contentObject = databaseController.getContentObject(issueId)
            // The content object is only used for logging, but without it the download is not
            // cancelled.
            if (contentObject == null) {
                Log.w(TAG, "Cannot cancel download; No content object for $issueId")
                return
            }
            Log.d(TAG, "Cancelling issue download for ${contentObject.title}")
            issueDownloadManager.cancelDownload(issue, updateOnly, true)
        }
    }
}
