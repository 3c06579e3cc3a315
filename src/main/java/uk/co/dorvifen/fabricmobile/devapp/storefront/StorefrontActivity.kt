package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import java.util.Timer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {
        internal val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Request codes must stay distinct so onActivityResult can route each result.
         */
        const val ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT = 1000
        const val ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES = 1001
        const val ACTIVITY_REQUEST_CODE_SEE_INSIDE = 1002

        const val DEEPLINK_ACTION_SUBSCRIBE_PAGE = "subscribePage"
        const val DEEPLINK_ACTION_BUY_SPECIAL = "specialbuy"
        const val DEEPLINK_ACTION_BUY_ISSUE = "buy"

        const val SUBSCRIBE_TAB_TITLE = "subscribe"

        const val INSTANCE_STATE_HAS_SUB_PRICES = "state-has-sub-prices"
        const val INSTANCE_STATE_HAS_IAP_PRICES = "state-has-iap-prices"
        const val INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK = "state-processed"

        /**
         * Carousel delays in milliseconds: 20 s while the user is active, 10 s when idle.
         */
        const val CAROUSEL_DELAY_USER_ACTIVE = 20000L
        const val CAROUSEL_DELAY_USER_IDLE = 10000L

        /**
         * Appends the platform flag, using "&" when the URL already has a query and "?" otherwise.
         * "a.com/x?id=1" becomes "a.com/x?id=1&platform=android", and "a.com/x" becomes
         * "a.com/x?platform=android". Any "?" counts, even one inside a fragment.
         */
        fun mutateMoreFromUsUrl(url: String): String {
            val finalUrl = if (url.contains("?")) {
                url + "&platform=android"
            } else {
                url + "?platform=android"
            }

            return finalUrl
        }
    }

    private lateinit var issueDownloadManager: IssueDownloadManager
    private lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    lateinit var tabsList: List<StorefrontTab>
    var carouselTimer: Timer? = null
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private val feedManager: FeedManager = FeedManager()

    private var currentlyOpenIssueId: String? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var deepLinkLoadingDialog: DialogFragment? = null
    private var deeplinkToOpenAfterPriceRefresh: String? = null
    private var activeBackButtonCallback: OnBackPressedCallback? = null

    private var deepLinkHandled = false

    var disableFooter = false
    var footerLink: String? = null

    // Prices
    private var subscriptionPricesLoaded = false
    private var inAppPurchasePricesLoaded = false
    private var ignorePurchasingSnackbars = false

    private var historicTabIndex = -1
    private val intentsToProcessAfterPrices = mutableListOf<Intent>()
    private var isActivelySubscribed = false

    /**
     * Forwards local broadcasts to handleIntent. A null intent or context is logged and dropped.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.e(TAG, "No intent given to onReceive")
                return
            }
            if (context == null) {
                Log.e(TAG, "No context..")
                return
            }
            handleIntent(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(
            TAG,
            "OnActivityResult... Request code $requestCode result code $resultCode data $data"
        )

        // Results from the downloaded-issues screen are consumed with no action and never reach
        // super. Unknown request codes fall through to super.
        when(requestCode)   {
            ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES -> { }
            ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT -> {
                if(resultCode == Activity.RESULT_OK && data != null) {

                    if(data.hasExtra("extraData")) {

                        // Only extra values 1000 and 1001 act. A missing extra, a cancelled result
                        // or any other value does nothing.
                        val extraData = data.getIntExtra("extraData", 0)

                        when(extraData) {
                            1000 -> {
                                showSnackbar("Retrieving your subscription and issues...", Snackbar.LENGTH_SHORT)
                                DSBUtilities.syncDsbEntitlements(this)
                            }
                            1001 -> {
                                purchaserHelper.updatePurchasesAndSubscriptions()
                                showSnackbar("Restoring purchases...", Snackbar.LENGTH_LONG)
                            }
                        }
                    }
                }
            }
            ACTIVITY_REQUEST_CODE_SEE_INSIDE -> {
                // Any result code other than these three is ignored.
                when(resultCode)   {
                    10001 -> switchTab(SUBSCRIBE_TAB_TITLE)
                    10002 -> showBundleDialog(IssueBundle.CYC)
                    10003 -> showBundleDialog(IssueBundle.CYSE)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storefront)

        setTheme(R.style.GlobalTheme)

        // The controller must be initialised before any preference is read. A missing preference
        // counts as not subscribed.
        DatabaseController(databaseService).initialise(applicationContext)
        isActivelySubscribed = DatabaseController(databaseService).getBooleanPreference("lastSubscriptionStatus") ?: false

        setupCustomToolbar()
        setupTabs()
        setupBroadcastReceivers()

        issueDownloadManager = IssueDownloadManager(applicationContext)
        purchaserHelper = PurchasingAndSubscriptionsHelper(applicationContext)

        // Price flags survive recreation so prices are not treated as unloaded again. Both default
        // to false.
        subscriptionPricesLoaded =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_SUB_PRICES, false) ?: false
        inAppPurchasePricesLoaded =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_IAP_PRICES, false) ?: false
        val deepLinkHasBeenProcessed =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK, false) ?: false

        if (intent != null) {

            // A deep link already handled before recreation, such as a rotation, is not replayed.
            // The flag comes from the saved state and is false on a fresh start.
            if (!deepLinkHasBeenProcessed) {
                val intent = intent
                val handled = handleIntent(intent)

                if (!handled) {
                    // An unhandled launch intent is broadcast locally 50 ms later, after onCreate
                    // has finished. If the view pager is not found, the safe call skips it and
                    // nothing is broadcast.
                    findViewById<CustomViewPager>(R.id.storefront_view_pager)?.postDelayed({
                        Log.v(TAG, "Unhandled intent. Now broadcasting after a little wait")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(this.intent)
                    }, 50)

                }
            }
        }

        // Urban airship
        val airship = UAirship.shared()
        airship.inbox.addListener(this)

        // AppsFlyer attribution deep link
        val appsFlyerRemminder = FabricEventLogger.getInstance(applicationContext)
        appsFlyerRemminder.logScreenView("Storefront")

        if (appsFlyerRemminder.appsFlyerAttributionDeepLink != null) {

            if (!appsFlyerRemminder.appsFlyerDeepLinkHandled) {
                // The deep link is parked here and opened once prices are known.
                deeplinkToOpenAfterPriceRefresh = appsFlyerRemminder.appsFlyerAttributionDeepLink

                // Both flags are restored from saved state, so they can only both be true after
                // recreation. Then the deep link opens at once; otherwise a loading dialog covers
                // the wait for prices.
                if (subscriptionPricesLoaded && inAppPurchasePricesLoaded) {
                    runAfterPricesModified()
                } else {
                    showDeepLinkLoadingDialog()
                }
            }
        }

        checkIfUserIsAffectedByCleartextBug()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.storefront_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering a receiver that was never registered throws IllegalArgumentException. It
        // is caught so the download manager below is still destroyed.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error unregistering receiver...")
        }

        issueDownloadManager.destroy(applicationContext)
    }

    override fun onInboxUpdated() {
        Log.v(TAG, "UrbanAirship inbox updated. Refreshing notification icons...")
        updateNumberOfUnreadMessages()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Back-button callbacks are cleared before any drawer action, so a stale callback cannot
        // intercept back on the next screen.
        removeActiveBackButtonCallbacks()

        // Handle navigation view item clicks here...
        when (item.itemId) {
            R.id.drawer_downloaded_issues -> openDownloadedIssuesScreen()
            R.id.drawer_inbox -> openUrbanAirshipInbox()
            R.id.drawer_manage_account -> {
                // Each network-backed entry checks connectivity first and shows the same popup
                // when offline.
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openManageAccount()
                } else {
                    showPopup(
                        "No Internet Connection",
                        getString(R.string.no_internet_connection_screen_reason), "OK"
                    )
                }
            }
            R.id.drawer_promotions -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    showDataCapture()
                }else {
                    showPopup(
                        "No Internet Connection",
                        getString(R.string.no_internet_connection_screen_reason), "OK"
                    )
                }
            }
            R.id.drawer_privacy_policy -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openSimpleWebViewActivity(getString(R.string.privacy_policy_url))
                } else {
                    showPopup(
                        "No Internet Connection",
                        getString(R.string.no_internet_connection_screen_reason), "OK"
                    )
                }
            }
            R.id.drawer_support -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    // Legacy readers open the support page in the external browser
                    val legacyReaders = listOf<String>(
                        "com.dorvifen.bbchistorymag",
                        "com.dorvifen.gardenersworldmag",
                        "com.im.rtnewsstand"
                    )

                    val isLegacyReader = legacyReaders.contains("com.magazinecloner.yourhome")

                    val surveyMonkeyUrlToUse =
                        if (isLegacyReader) {
                            getString(R.string.support_url) +
                                    "?platform=android" +
                                    "&device=" + Build.MANUFACTURER + "-" + Build.DEVICE +
                                    "&appversion=6.2.9" +
                                    "&applicationid=com.magazinecloner.yourhome" +
                                    "&brand=default" +
                                    "&osversion=" + Build.VERSION.RELEASE +
                                    "&sdkversion=" + Build.VERSION.SDK_INT +
                                    "&webviewversion=" + packageManager.getPackageInfo("com.google.android.webview", 0).versionName
                        } else {
                            "https://www.surveymonkey.co.uk/r/IMAndroidApps?app=com.magazinecloner.yourhome"
                        }

                    // Legacy readers get the support URL with device and app details, opened in
                    // the external browser. Others get the survey URL in the in-app web view.
                    if (isLegacyReader) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(surveyMonkeyUrlToUse)))
                    } else {
                        openSimpleWebViewActivity(surveyMonkeyUrlToUse, true)
                    }
                } else {
                    showPopup(
                        "No Internet Connection",
                        getString(R.string.no_internet_connection_screen_reason), "OK"
                    )
                }
            }
            R.id.drawer_terms -> {
                if (ConnectivityChecker.isConnected(applicationContext)) {
                    openSimpleWebViewActivity(getString(R.string.terms_and_conditions_url))
                } else {
                    showPopup(
                        "No Internet Connection",
                        getString(R.string.no_internet_connection_screen_reason), "OK"
                    )
                }
            }
            // Items with id 0 (Menu.NONE) have no fixed resource id and are routed by the item
            // itself.
            0 -> openDynamicScreen(item)
            else -> return super.onOptionsItemSelected(item)
        }

        mDrawerLayout?.closeDrawers()

        val appsFlyerRemminder = FabricEventLogger.getInstance(applicationContext)
        appsFlyerRemminder.logAction(
            "Component - Hamburger menu",
            "Menu item tapped", item.title?.toString()
        )
        // Returning false keeps NavigationView from marking the tapped item as selected.
        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Reset so the new intent's deep link is processed even if an earlier one was.
        deepLinkHandled = false

        Log.d(TAG, "Existing storefront activity has new intent")

        // Here the unhandled intent is broadcast immediately with no delay, because the activity
        // is already set up.
        if (intent != null && !handleIntent(intent)) {
            Log.v(TAG, "- Didn't handle intent. Now broadcasting")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

}
