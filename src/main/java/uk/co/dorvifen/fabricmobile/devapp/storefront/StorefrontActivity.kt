/*
 * Hosts the storefront screen: a tab bar and pager of storefront pages, a navigation drawer, a
 * rotating footer banner and a debug options menu, all built from what DatabaseController has
 * stored. Most work arrives as local broadcasts. One receiver is registered for a fixed list of
 * actions and hands each intent to handleIntent, which also serves launch and new intents and
 * dispatches to issue opening, downloading, purchasing, popups and tab switching. Purchase-related
 * actions wait on two flags that turn true as subscription and in-app prices arrive; until then
 * their intents are queued behind a loading dialog, and runAfterPricesModified replays them. The
 * subscription status, read from a stored preference at creation and updated by broadcast, decides
 * whether the Subscribe tab and subscribe footer items appear.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.immediate.imcreader.renderer.RendererActivity
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONException
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.billing.FlexHelper
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.SubscriberOnlyContentActivity

/**
 * Implements the drawer item listener and the Urban Airship inbox listener itself, so it is
 * registered with both in setupCustomToolbar and onCreate, and it is removed from the inbox again
 * in onDestroy.
 */
class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    /* General variables */
    companion object {
        /**
         * Log tag shared by every log line in this class: the simple class name behind a fixed
         * prefix.
         */
        val TAG: String = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Request codes handed to startActivityForResult; onActivityResult branches on these same
         * values, so each must stay distinct and match in both places.
         */
        const val ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT = 1000
        const val ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES = 1001
        const val ACTIVITY_REQUEST_CODE_SEE_INSIDE = 1002

        /**
         * linkAction values recognised by handleFooterOrCarouselTap; the subscribe page value also
         * marks footer items that setupFooter drops for subscribers.
         */
        const val DEEPLINK_ACTION_SUBSCRIBE_PAGE = "subscribePage"
        const val DEEPLINK_ACTION_BUY_SPECIAL = "specialbuy"
        const val DEEPLINK_ACTION_BUY_ISSUE = "buy"

        /**
         * Lower-case title of the subscribe tab. Tab titles are lower-cased before they are
         * compared with this, so a stored title in any case matches.
         */
        const val SUBSCRIBE_TAB_TITLE = "subscribe"

        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
         * activity keeps its price-loaded flags and does not handle its launch intent a second
         * time.
         */
        const val INSTANCE_STATE_HAS_SUB_PRICES = "state-has-sub-prices"
        const val INSTANCE_STATE_HAS_IAP_PRICES = "state-has-iap-prices"
        const val INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK = "state-processed"

        /**
         * Carousel timer delays in milliseconds. After user activity the first page turn waits 20
         * seconds and each later turn comes every 10 seconds; the idle start used from onResume
         * waits 10 seconds before the first turn too.
         */
        const val CAROUSEL_DELAY_USER_ACTIVE = 20000L
        const val CAROUSEL_DELAY_USER_IDLE = 10000L

        /**
         * Adds a platform query parameter, choosing the separator by whether a '?' is present:
         * 'feed/more' becomes 'feed/more?platform=android' and 'feed/more?a=1' becomes
         * 'feed/more?a=1&platform=android'. Only the presence of '?' is checked, so a fragment or
         * an existing platform parameter gets no special handling.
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

    /**
     * Created in onCreate with the application context and destroyed in onDestroy; every download,
     * retry, update and cancel request goes through this one instance.
     */
    private lateinit var issueDownloadManager: IssueDownloadManager
    /* Purchasing Stuff */
    lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    /** TABS **/
    lateinit var tabsList: List<StorefrontTab>
    /* Carousel Stuff */
    /** CAROUSEL **/
    var carouselTimer: Timer? = null
    /* Database stuff */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /** FEED **/
    private val feedManager: FeedManager = FeedManager()

    /**
     * Id of the issue most recently passed to the renderer by openIssue. storeHistoricPage needs
     * it to know which issue the renderer's page broadcasts belong to, and it ignores pages while
     * this is null.
     */
    private var currentlyOpenIssueId: String? = null
    /**
     * Found in setupCustomToolbar; it is nullable, so drawer calls made before the layout is found
     * do nothing.
     */
    private var mDrawerLayout: DrawerLayout? = null
    /**
     * Loading dialog shown while intents wait for prices. It is created only when null and never
     * reset, so each activity instance creates it at most once, and later dismiss calls act on
     * that same fragment.
     */
    private var deepLinkLoadingDialog: DialogFragment? = null
    /**
     * Deferred attribution deep link stored in onCreate. runAfterPricesModified opens it once both
     * price sets are loaded and then clears it.
     */
    private var deeplinkToOpenAfterPriceRefresh: String? = null
    /**
     * Newest back press override from overrideBackButtonAndSwitchTab.
     * removeActiveBackButtonCallbacks disables it on menu use and on pause.
     */
    private var activeBackButtonCallback: OnBackPressedCallback? = null

    /**
     * Set to true after each handleIntent call and in onSaveInstanceState, and reset to false when
     * a new intent arrives.
     */
    private var deepLinkHandled = false

    var disableFooter = false
    /**
     * Link of the footer item currently shown. setupFooter also uses it as the identifier in the
     * banner-viewed analytics event.
     */
    var footerLink: String? = null

    // Prices
    private var subscriptionPricesLoaded = false
    /**
     * Together with subscriptionPricesLoaded, these flags gate purchase intents.
     * runOrWaitUntilPricesAreLoaded runs an action only when all the flags it is given are true,
     * and runAfterPricesModified sets them from price broadcasts.
     */
    private var inAppPurchasePricesLoaded = false
    /**
     * Set by showThirdPartyOffer before the offer screen opens, so 'showSnackbar' broadcasts are
     * ignored while it is up; onResume clears it when the storefront is visible again.
     */
    private var ignorePurchasingSnackbars = false

    /**
     * Index of the tab to return to after the tab list is rebuilt. setHistoricTab clamps every
     * write to 0..tabsList.size, so the starting value of -1 only lasts until setupTabs runs.
     */
    private var historicTabIndex = -1
    /**
     * Intents that arrived before the prices they need. runAfterPricesModified feeds each one back
     * to handleIntent and clears the list once both price flags are true. Duplicate intents are
     * queued, and replayed, separately.
     */
    private val intentsToProcessAfterPrices = mutableListOf<Intent>()
    /** PURCHASES AND SUBSCRIPTIONS **/
    var isActivelySubscribed: Boolean = false

    /**
     * The single receiver registered for every action in setupBroadcastReceivers. It drops calls
     * that have a null intent or context, otherwise passes the intent to handleIntent and ignores
     * its result.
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

    /**
     * Routes results by request code. A downloaded issues result is consumed with no action and
     * without calling super. For manage account, only RESULT_OK with an 'extraData' int counts:
     * 1000 starts an entitlement sync and 1001 restores store purchases, while any other value or
     * a missing extra does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(
            TAG,
            "OnActivityResult... Request code $requestCode result code $resultCode data $data"
        )

        when(requestCode)   {
            ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES -> { }
            ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT -> {
                if(resultCode == Activity.RESULT_OK && data != null) {

                    if(data.hasExtra("extraData")) {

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
                // See inside reports the follow-up action through its result code: 10001 opens the
                // subscribe tab, and 10002 and 10003 open bundle dialogs. RESULT_OK,
                // RESULT_CANCELED and any other code have no effect.
                when(resultCode)   {
                    10001 -> switchTab(SUBSCRIBE_TAB_TITLE)
                    10002 -> showBundleDialog(IssueBundle.CYC)
                    10003 -> showBundleDialog(IssueBundle.CYSE)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Builds the screen in an order the later steps depend on. The database is initialised before
     * any preference or tab read. The stored subscription status is loaded before setupTabs and
     * setupFooter filter on it. The receiver is registered before any intent is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.GlobalTheme)

        setContentView(R.layout.activity_storefront)

        // DatabaseController is created fresh for each use throughout this class, always wrapping
        // the same databaseService; initialisation happens here first, so every later read in
        // onCreate sees a ready database.
        DatabaseController(databaseService).initialise(applicationContext)
        // A missing preference counts as not subscribed. The live status arrives later through the
        // 'subscriptionModified' broadcast.
        isActivelySubscribed = DatabaseController(databaseService).getBooleanPreference("lastSubscriptionStatus") ?: false

        setupCustomToolbar()
        setupTabs()
        setupBroadcastReceivers()

        issueDownloadManager = IssueDownloadManager(applicationContext)
        purchaserHelper = PurchasingAndSubscriptionsHelper(applicationContext)

        // With no saved state (a fresh start) both price flags start false, so purchase intents
        // queue until the price broadcasts arrive.
        subscriptionPricesLoaded =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_SUB_PRICES, false) ?: false
        inAppPurchasePricesLoaded =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_IAP_PRICES, false) ?: false
        val deepLinkHasBeenProcessed =
            savedInstanceState?.getBoolean(INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK, false) ?: false

        if (intent != null) {

            // The launch intent is handled only when the saved state does not mark it as
            // processed. onSaveInstanceState always marks it, so after recreation it is never
            // handled again.
            if (!deepLinkHasBeenProcessed) {
                val handled = handleIntent(intent)

                // A launch intent whose action handleIntent does not recognise is sent again as a
                // local broadcast, 50 ms later and posted on the pager, so that receivers
                // elsewhere registered for that action can act on it.
                if (!handled) {
                    findViewById<CustomViewPager>(R.id.storefront_view_pager)?.postDelayed({
                        Log.v(TAG, "Unhandled intent. Now broadcasting after a little wait")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(this.intent)
                    }, 50)

                }
            }
        }

        // Urban airship
        val airship = UAirship.shared()
        // Inbox updates refresh the unread badge through onInboxUpdated; onDestroy removes this
        // listener.
        airship.inbox.addListener(this)

        // AppsFlyer attribution deep link
        val eventLogger = FabricEventLogger.getInstance(applicationContext)
        eventLogger.logScreenView("Storefront")

        // A pending attribution deep link that has not been handled yet is stored and opened only
        // after prices load. That happens at once when the restored flags are already both true;
        // otherwise the link waits behind the loading dialog until price broadcasts call
        // runAfterPricesModified.
        if (eventLogger.appsFlyerAttributionDeepLink != null) {

            if (!eventLogger.appsFlyerDeepLinkHandled) {
                deeplinkToOpenAfterPriceRefresh = eventLogger.appsFlyerAttributionDeepLink

                if (subscriptionPricesLoaded && inAppPurchasePricesLoaded) {
                    runAfterPricesModified()
                } else {
                    showDeepLinkLoadingDialog()
                }
            }
        }

        checkIfUserIsAffectedByCleartextBug()
    }

    /**
     * Inflates the options menu whose debug entries onOptionsItemSelected handles; returning true
     * makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.storefront_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Any IllegalArgumentException from unregistering is logged, so the rest of the teardown
        // still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error unregistering receiver...")
        }

        // Releases the download manager and the inbox listener set up in onCreate.
        issueDownloadManager.destroy(applicationContext)
        UAirship.shared().inbox.removeListener(this)
    }

    /**
     * Inbox callback: it recounts unread messages and updates the drawer badge and the burger
     * icon.
     */
    override fun onInboxUpdated() {
        Log.v(TAG, "UrbanAirship inbox updated. Refreshing notification icons...")
        updateNumberOfUnreadMessages()
    }

    /**
     * Handles drawer taps. Any active back override is disabled first, so a back press after
     * leaving through the drawer behaves normally. Each network-backed item checks
     * ConnectivityChecker and shows the same no-connection popup when offline. After a handled
     * item the drawer closes and the tap is logged with the item title. Returning false leaves the
     * item unchecked in the NavigationView.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        removeActiveBackButtonCallbacks()

        // Handle navigation view item clicks here...
        when (item.itemId) {
            R.id.drawer_downloaded_issues -> openDownloadedIssuesScreen()
            R.id.drawer_inbox -> openUrbanAirshipInbox()
            R.id.drawer_manage_account -> {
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

                    // isLegacyReader compares a fixed application id against the list above. When
                    // it is true, the support address is built from a string resource plus device
                    // and build details and opened in an external browser; otherwise a fixed
                    // survey page opens inside SimpleWebViewActivity with cookies cleared.
                    // getPackageInfo throws if the named web view package is not installed.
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
            // Dynamic screen items added by insertMenuItems all carry id 0, so they arrive here
            // and are told apart by title in openDynamicScreen.
            0 -> openDynamicScreen(item)
            else -> return super.onOptionsItemSelected(item)
        }

        mDrawerLayout?.closeDrawers()

        val eventLogger = FabricEventLogger.getInstance(applicationContext)
        eventLogger.logAction(
            "Component - Hamburger menu",
            "Menu item tapped", item.title?.toString()
        )
        return false
    }

    /**
     * Runs when the activity is already open and receives a new intent. The intent is handled
     * directly, and an unrecognised action is broadcast locally at once, without the delay used
     * for the launch intent in onCreate. setIntent is not called, so later reads of this.intent
     * still return the original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        deepLinkHandled = false

        Log.d(TAG, "Existing storefront activity has new intent")

        if (intent != null && !handleIntent(intent)) {
            Log.v(TAG, "- Didn't handle intent. Now broadcasting")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }


    /**
     * Toolbar handling: home opens the drawer and every other known item is a debug action. As in
     * onNavigationItemSelected, any back override is disabled first. Unknown ids go to super;
     * known ones return true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        removeActiveBackButtonCallbacks()

        when (item.itemId) {
            android.R.id.home -> mDrawerLayout?.openDrawer(Gravity.START)

            // DEBUG MENU ITEMS.

            R.id.storefront_menu_check_issue_prices -> {
                checkIssuePrices()
            }

            R.id.storefront_menu_drop_database -> {
                dropDatabase()
            }

            R.id.storefront_menu_open_deep_link_page -> {
                // Opens a test page with whatever app handles VIEW for the address, so that deep
                // links can be tried from outside the app.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://feeds.example/fake-feeds/deeplinktesting.html"))
                startActivity(i)
            }

            R.id.storefront_menu_purchase_bundle -> {
                showBundleSelection()
            }

            R.id.storefront_menu_refresh -> {
                Log.d(TAG, "Refreshing from debug menu...")

                // Forced feed read. Its completion is handled by onFinishReadingFeed or
                // onRefreshFailure when the matching broadcasts arrive.
                feedManager.readFeeds(this.applicationContext, true)
            }

            R.id.storefront_menu_dump_database -> {
                requestDatabaseDump()
            }

            R.id.storefront_menu_show_third_party_offer -> {
                // Uses a fixed offer code for testing. showThirdPartyOffer looks for a
                // subscription SKU that contains this code between dots.
                showThirdPartyOffer("voda")
            }

            R.id.storefront_menu_test_notification -> {
                testNotification()
            }

            R.id.storefront_menu_restore_purchases -> {
                purchaserHelper.updatePurchasesAndSubscriptions()
            }

            R.id.storefront_menu_crash -> {
                crash()
            }

            R.id.storefront_menu_invalidate_latest_issue -> {
                invalidateLatestIssue()
            }

            R.id.storefront_menu_zero_mode -> {
                zeroMode()
            }

            R.id.storefront_menu_toggle_subscription_status -> {
                toggleSubsStatus()
            }

            R.id.storefront_menu_tom_mode -> {
                tomMode()
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Disables the back override and stops the carousel timer, so no page-turn broadcasts fire
     * while the storefront is hidden. onResume restarts the timer, but only on the first tab.
     */
    override fun onPause() {
        removeActiveBackButtonCallbacks()

        Log.v(TAG, "Pausing timer")
        super.onPause()
        carouselTimer?.cancel()
    }

    /**
     * Result of the external storage request made with code 9001 by requestDatabaseDump and
     * requestExternalStoragePermission. A grant retries the dump. A denial either asks again
     * behind a rationale snackbar or, when the system will no longer show the prompt, offers the
     * app settings screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 9001) {
            //asked for the permission to write the db dump to external storage. Permission granted?
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestDatabaseDump()
            } else {
                //We should see if we can ask for permission again. If we can, ask again
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(applicationContext, "Casually blocked", Toast.LENGTH_SHORT).show()
                    requestExternalStoragePermission()
                } else {
                    //User has denied and ticked "never show again"
                    Toast.makeText(applicationContext, "Properly blocked", Toast.LENGTH_SHORT).show()
                    requestSettingsScreenPermissions()
                }
            }
        }
    }

    /**
     * Runs on every return to the storefront. It clears the third-party snackbar suppression,
     * refreshes the unread badge and logs the screen view. If the first tab is selected, it
     * restarts the carousel with the idle delays: 10 s, then every 10 s.
     */
    override fun onResume() {

        Log.v(TAG, "On Resume")
        super.onResume()

        ignorePurchasingSnackbars = false

        updateNumberOfUnreadMessages()

        FabricEventLogger.getInstance(applicationContext).logScreenView("Storefront")

        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)

        // Restart our carousel timer (if on carousel tab)
        if (tabLayout.selectedTabPosition == 0) {
            setupCarouselTimer(CAROUSEL_DELAY_USER_IDLE, CAROUSEL_DELAY_USER_IDLE)
        }
    }

    /**
     * Always records the launch intent as processed, so a recreated activity never handles it
     * again. It also stores the two price flags, so purchase intents after recreation do not wait
     * for prices that already arrived.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        deepLinkHandled = true
        savedInstanceState.putBoolean(INSTANCE_STATE_HAS_PROCESSED_DEEP_LINK, true)
        savedInstanceState.putBoolean(INSTANCE_STATE_HAS_SUB_PRICES, subscriptionPricesLoaded)
        savedInstanceState.putBoolean(INSTANCE_STATE_HAS_IAP_PRICES, inAppPurchasePricesLoaded)
    }

    /*

    Warns users on Android 9 (API 28) whose security patch is older than 2019-03 that cover images
    and issue downloads may be affected. The notice is only shown once.

    */

    private fun checkIfUserIsAffectedByCleartextBug() {

        // Only API 28 is checked. SECURITY_PATCH is split on '-' and must have at least three
        // parts. The notice applies when the year is below 2019, or is 2019 with a month below 3.
        // Non-numeric parts would make toInt throw. The 'notifiedOfCleartextBug' preference is
        // written right after show, so the notice appears once even if the dialog is never
        // dismissed.
        if (Build.VERSION.SDK_INT == 28) {

            val securityPatch = Build.VERSION.SECURITY_PATCH

            // Patch date is year-month-day; we want the year and the month
            val dateElements = securityPatch.split("-")

            if (dateElements.size < 3) return

            if (dateElements[0].toInt() < 2019 || (dateElements[0].toInt() == 2019 && dateElements[1].toInt() < 3)) {

                if (DatabaseController(databaseService).getBooleanPreference("notifiedOfCleartextBug") == true) return

                val manufacturer = Build.MANUFACTURER

                //alert the user
                val alertDialog = AlertDialog.Builder(this).create()
                alertDialog.setTitle("Important Notice")
                alertDialog.setMessage("Cover images and issue downloads may be affected on devices running Android 9 without Google's March security updates to Android.\n\nThis problem has been fixed in the most recent updates to Android 9, but $manufacturer has not rolled out these fixes to your device. We are developing our own workaround which may take a few weeks.\n\nIf you experience any problems with the downloading of covers or issues before these fixes are rolled out to your device, please restart your device, and contact support if this persists.")

                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK") { dialog, _ -> dialog.dismiss() }

                alertDialog.show()

                DatabaseController(databaseService).setBooleanPreference("notifiedOfCleartextBug", true)

            }

        }

    }


    /**
     * Registers the same receiver once per action, each with its own IntentFilter. An action must
     * be in this list to arrive by local broadcast, and it must also have a branch in handleIntent
     * to have any effect. Actions such as 'thirdPartyOffer' and 'retryIssueUpdate' have branches
     * there but reach this activity only as launch or new intents.
     */
    private fun setupBroadcastReceivers() {
        // Register broadcast receiver from activity
        for (action in listOf(
            "unlockSingle",
            "unlockAllIssues",
            "specialSubscriptionPopup",
            "openArticle",
            "openIssue",
            "updateIssue",
            "issueDeeplink",
            "cancelIssueDownload",
            "cancelIssueUpdate",
            "unsupportedIssue",
            "downloadIssue",
            "retryDownloadIssue",
            "issueHasBeenArchived",
            "purchaseSubscription",
            "purchaseSingle",
            "purchaseBundle",
            "purchasePromo",
            "debugDialog",
            "showSnackbar",
            "subsInfo",
            "subsLogin",
            "broadcastRefreshPurchases",
            "noInternetPopup",
            "genericPopup",
            "dataCaptureActionCompleted",
            "finishedRefreshing",
            "finishedRefreshingNoChanges",
            "subscriptionModified",
            "NoConnection",
            "switchTab",
            "coverTap",
            "showDatacapture",
            "cycPopup",
            "cysePopup",
            "bibPopup",
            "footerTap",
            "carouselTap",
            "openDynamicScreen",
            "pauseTimer",
            "disableTimer",
            "restartTimer",
            "lowSpaceWarning",
            "lowSpaceError",
            "subscriptionCheck",
            "onPrices",
            "pricesModified",
            "SkuDetailsResponseListenerFailure",
            "com.immediate.imcreader.HISTORIC_PAGE_MODIFIED"
        )) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver,
                IntentFilter(action)
            )
        }

    }




    /**
     * Replaces any running carousel timer with a new one: the first 'carouselNextPage' broadcast
     * comes after initialDelay ms and each later one after repeatDelay ms. A new Timer is needed
     * each time because a cancelled java.util.Timer cannot schedule again. The task runs on the
     * Timer's own thread, and LocalBroadcastManager delivers to receivers on the main thread.
     */
    fun setupCarouselTimer(initialDelay: Long, repeatDelay: Long) {

        Log.v(
            TAG, "Setting up a new carousel timer with " + initialDelay +
                " initial and " + repeatDelay + " repeat delays"
        )

        val timedTask = object : TimerTask() {
            override fun run() {
                LocalBroadcastManager.getInstance(this@StorefrontActivity).sendBroadcast(
                    Intent("carouselNextPage")
                )
            }
        }

        carouselTimer?.cancel()
        carouselTimer = Timer().apply {
            schedule(timedTask, initialDelay, repeatDelay)
        }
    }

    /**
     * Reads the unread count now, then posts the view work to the navigation view so it runs on
     * the main thread. The count shows in the inbox item's action view if that view is a TextView.
     * When the count is above 0 the burger icon switches to the variant with a badge; at 0 the
     * text is cleared and the plain icon comes back.
     */
    private fun updateNumberOfUnreadMessages() {

        val airship = UAirship.shared()
        val inbox: RichPushInbox = airship.inbox

        val nMessages = inbox.unreadMessages.size

        Log.i(TAG, "Setting unread to $nMessages")

        findViewById<NavigationView>(R.id.nav_view).post(Runnable {

            val bottomNavigationView = findViewById<NavigationView>(R.id.nav_view)

            val menuItemMessages = bottomNavigationView.menu.findItem(R.id.drawer_inbox)

            if (menuItemMessages != null) {
                val textView = (menuItemMessages.actionView) as TextView?

                if (textView != null) {
                    if (nMessages > 0) {
                        textView.text = nMessages.toString()
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_mat_burger_with_notifications)

                    } else {
                        textView.text = ""
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_mat_burger)
                    }
                }
            }
        })
    }


    /**
     * Marks a single issue owned, found by alias. The guard compares two fixed ids; unless they
     * are equal, the method logs and returns before any database access. Past the guard a null
     * identifier throws at the !!. The identifier is lower-cased and left-padded with zeros to
     * three characters, so '12' becomes '012' while '1234' stays as it is.
     */
    private fun unlockIssue(issueIdentifier: String?) {

        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        val issueIdentifier = issueIdentifier!!.toLowerCase(Locale.getDefault()).padStart(3, '0')

        /*
        Find the issue whose product SKU ends with the padded identifier,
        e.g. an identifier of 3 matches a SKU ending in ".003".
         */
        val issueFromDatabase = DatabaseController(RealmDatabaseService()).getIssues().find {
            (it.productSku?:"").endsWith(".$issueIdentifier")
        }

        // Reached when no issue SKU ends in '.' plus the padded id. Null SKUs are compared as
        // empty strings, so they never match.
        if (issueFromDatabase == null) {
            Log.e(TAG, "Could not unlock issue; could not match SKU")
            return
        }

        // An issue that is already owned is left alone, so the database write, snackbar and
        // refresh broadcast happen only when something actually changes.
        if (issueFromDatabase.owned) {
            Log.i(TAG, "Already unlocked issue")
            return
        } else {
            issueFromDatabase.owned = true

            DatabaseController(databaseService).updateIssue(issueFromDatabase)

            val issueContentMetadata = DatabaseController(databaseService).getContentObject(issueFromDatabase.id)

            // The snackbar and the refresh need the issue's content object for its title. Without
            // one, the ownership change is still saved but nothing is announced.
            if (issueContentMetadata != null) {
                showSnackbar(this.getString(R.string.lma_single_issue_unlocked, issueContentMetadata.title))

                // Reuses the activity's own launch intent: its action is replaced with
                // 'onFeedRefresh' and it is broadcast with all its extras, so later reads of
                // this.intent see the new action.
                this.getIntent().setAction("onFeedRefresh")

                LocalBroadcastManager.getInstance(this).sendBroadcast(this.getIntent())
            }
        }
    }

    /**
     * Starts a subscription purchase for a product found by alias, behind the same fixed-id guard
     * as unlockIssue. The purchase is only tried when online; otherwise the no-connection popup
     * explains why. An unknown alias is only logged.
     */
    internal fun unlockSpecialSubscription(alias: String) {
        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock subscription product; feature not available in this app")
            return
        }

        val subsProduct = DatabaseController(RealmDatabaseService()).getProduct(alias = alias)

        if (subsProduct != null) {

            if (ConnectivityChecker.isConnected (this@StorefrontActivity.applicationContext)) {
                purchaserHelper.buySubscription(this@StorefrontActivity, subsProduct.productSku)
            } else {

                //Notify user cannot buy a subscription offline
                val title = getString(R.string.no_internet_connection)
                val message = getString(R.string.no_internet_connection_buy_subscription_reason)
                showPopup(title, message, "OK")
            }

        } else {
            Log.e(TAG, "Could not find subscription product; no matching SKU")
        }

    }

    /**
     * Marks each stored issue owned, one update per issue, then announces the count and triggers a
     * feed refresh the same way unlockIssue does, behind the same fixed-id guard.
     */
    private fun unlockAllIssues() {

        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        val issues = DatabaseController(databaseService).getIssues(shouldOnlyFetchOwnedIssues = false)

        for (issue in issues) {
            issue.owned = true

            DatabaseController(databaseService).updateIssue(issue)
        }

        showSnackbar(this.getString(R.string.lma_all_issues_unlocked, issues.size))

        this.getIntent().setAction("onFeedRefresh")

        LocalBroadcastManager.getInstance(this).sendBroadcast(this.getIntent())
    }



    //allow us to wait until all requirements for running an intent are met, such as prices being loaded
    private fun runOrWaitUntilPricesAreLoaded(pricesLoaded: Boolean, intent: Intent, whatToRun: () -> Unit) {
        // Single-flag form: it wraps the flag in a one-element list for the overload below.
        runOrWaitUntilPricesAreLoaded(listOf(pricesLoaded), intent, whatToRun)
    }

    /**
     * Runs the action at once when every flag is true, which includes an empty list. Otherwise it
     * shows the loading dialog and queues the whole intent, not the action. When
     * runAfterPricesModified replays the intent, handleIntent builds the action again from it, so
     * only the intent's action and extras matter for the replay.
     */
    private fun runOrWaitUntilPricesAreLoaded(pricesLoadedFor: List<Boolean>, intent: Intent, whatToRun: () -> Unit) {

        if (pricesLoadedFor.all { it }) {
            whatToRun()
        } else {
            //wait until they have
            showDeepLinkLoadingDialog()

            this.intentsToProcessAfterPrices.add(intent)
        }

    }


    /**
     * Saves the renderer's current page as the issue's lastOpenedPage, which openIssue uses as the
     * starting page next time when no page is requested. A negative page, including the -1 used
     * when the broadcast lacks the extra, and an unknown open issue are both logged and ignored.
     */
    private fun storeHistoricPage(page: Int) {

        if (page < 0) {
            Log.e(TAG, "Could not store historic page; passed index was $page")
            return
        }

        if (this.currentlyOpenIssueId == null) {
            Log.e(TAG, "Could not store historic page; currently opened issue ID not known")
            return
        }

        val issue : Issue? = DatabaseController(databaseService).getIssue(this.currentlyOpenIssueId!!)

        if (issue == null) {
            Log.e(TAG, "Could not store historic page; could not get issue object from issue ID of ${this.currentlyOpenIssueId}")
        } else {
            issue.lastOpenedPage = page
            DatabaseController(databaseService).updateIssue(issue)
            Log.i(TAG, "Saved historic page ($page) for issue.")
        }

    }

    /**
     * Price loading failed, so only the loading dialog is dismissed. Queued intents stay in
     * intentsToProcessAfterPrices and the flags stay as they were, so the intents are replayed
     * only if a later price broadcast makes both flags true.
     */
    private fun runAfterPricesModifiedFailure() {
        Log.e(TAG, "Run after prices modified failure")
        deepLinkLoadingDialog?.dismiss()
    }

    /**
     * Creates and shows the dialog only if none exists. Its fragment tag is the same one the
     * bundle and offer loaders use.
     */
    private fun showDeepLinkLoadingDialog() {
        if (deepLinkLoadingDialog == null) {
            deepLinkLoadingDialog = LoadingPricesFragment.newInstance()
            deepLinkLoadingDialog?.show(supportFragmentManager, "fragname")
        }
    }

    /**
     * Answers a 'subscriptionCheck' broadcast with 'subscriptionCheckResponse', carrying the
     * status held in memory rather than the stored preference.
     */
    private fun runSubscriptionCheck() {
        val intent = Intent("subscriptionCheckResponse")
        intent.putExtra("isActiveSubscriber", isActivelySubscribed)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /* Intent handling */
    fun handleIntent(intent: Intent): Boolean {

        // Dispatches one intent by its action and returns whether the action was recognised. The
        // handled flag starts true, and only the else branch clears it. It is an AtomicBoolean so
        // the same object can be passed into the purchase action builders below. Footer and
        // carousel taps only set mediaTap; they are handled after the switch.
        Log.v(TAG, "Handling intent: ${intent.action} extras:${intent.extras?.keySet()?.joinToString(",")}")
        val handled = AtomicBoolean(true)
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
                carouselTimer?.cancel()
            }
            "restartTimer" -> {
                setupCarouselTimer(CAROUSEL_DELAY_USER_ACTIVE, CAROUSEL_DELAY_USER_IDLE)
            }

            "footerTap",
            "carouselTap" -> {
                mediaTap = true
            }
            "coverTap" -> {
                onCoverTap(intent)
            }

            "purchaseBundle" -> {
                // purchaseBundleAction is called here, so the action is built immediately;
                // runOrWaitUntilPricesAreLoaded then decides whether to run it now or queue the
                // intent. Bundles need both subscription and in-app prices.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded),
                        intent,
                        purchaseBundleAction(this, intent, handled))
            }

            "purchaseSingle" -> {

                // Looks the issue up by its new id first and falls back to the legacy id. An owned
                // issue opens if downloaded and otherwise goes to see inside. An unowned issue
                // starts a purchase only when online. If neither extra is present the intent does
                // nothing but still counts as handled.
                if(intent.hasExtra("issueId") or intent.hasExtra("issueLegacyId")) {

                    val issue: Issue? = if(intent.hasExtra("issueId")){
                        DatabaseController(databaseService).getIssue(intent.getStringExtra("issueId"))
                    }else{
                        DatabaseController(databaseService).getIssue(null, intent.getStringExtra("issueLegacyId"))
                    }

                    if(issue != null) {
                        if (issue.owned) {
                            if (issue.downloadStatus != Issue.DownloadStatus.DOWNLOADED){
                                seeInsideIssue(issue.id)
                            } else {
                                openIssue(issue.id)
                            }
                        } else {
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
                // Promotions wait for both price sets, the same as bundles.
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
                // Subscriptions wait only for subscription prices.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded),
                        intent,
                        purchaseSubscriptionAction(this, intent, handled))
            }


            "subscriptionModified" -> {
                // A missing status extra counts as not subscribed, and a missing time as 0.
                onSubscriptionStatusModified(
                        intent.getBooleanExtra("isActiveSubscriber", false),
                        intent.getLongExtra("subscriberSince", 0)
                )
            }

            "onPrices" -> {
                // Both price broadcasts name the product type that finished loading; a missing
                // type only re-checks the two flags.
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
                // Third-party offers match subscription products only, so they wait for
                // subscription prices alone.
                runOrWaitUntilPricesAreLoaded(subscriptionPricesLoaded,
                        intent,
                        {
                            parseThirdPartyOffer(intent)
                        })
            }

            "genericPopup" -> {
                // Title and message are used as sent; only the button text falls back to 'OK'.
                showPopup(intent.getStringExtra("genericPopupTitle"),
                        intent.getStringExtra("genericPopupMessage"),
                        intent.getStringExtra("genericPopupPositive") ?: "OK")
            }

            "cycPopup",
            "bibPopup",
            "cysePopup" -> {
                // All three bundle popups wait for both price sets. The bundle is chosen from
                // intent.action inside the lambda, which runs either now or at replay.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded, inAppPurchasePricesLoaded),
                        intent,
                        {
                            when (intent.action) {
                                "cycPopup" -> showBundleDialog(IssueBundle.CYC)
                                "cysePopup" -> showBundleDialog(IssueBundle.CYSE)
                                "bibPopup" -> showBundleDialog(IssueBundle.BIB)
                            }
                        })
            }

            "specialSubscriptionPopup" -> {
                // Special subscription popups wait only for subscription prices.
                runOrWaitUntilPricesAreLoaded(listOf(subscriptionPricesLoaded),
                        intent,
                        specialSubscriptionPopupAction(this, intent, handled))
            }

            "debugDialog" -> {
                val debugString = intent.getStringExtra("debugString")
                showSnackbar(debugString)
            }

            "showSnackbar" -> {
                // Snackbars from broadcasts are dropped while a third-party offer is open. With a
                // time extra, that duration is used, falling back to indefinite if the extra is
                // not an int; without it, the default long duration applies.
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
                // The renderer reports the page it is on. A missing extra gives -1, which
                // storeHistoricPage rejects.
                storeHistoricPage(intent.getIntExtra("com.immediate.imcreader.HISTORIC_PAGE", -1))
            }

            "issueDeeplink" -> {
                // The id here is a legacy issue id. The page arrives as a string, and any value
                // that is not an integer becomes null, so the issue opens at its saved page
                // instead.
                onIssueDeeplinkOpen(intent.getStringExtra("issueId"), intent.getStringExtra("pageInIssue")?.toIntOrNull())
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
                handled.set(false)
            }
        }

        // Footer and carousel taps carry the same three media extras. Only the footer path logs
        // the tap before both reach handleFooterOrCarouselTap.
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

        deepLinkHandled = true
        return handled.get()
    }

    /**
     * Called when product prices have been modified.
     */
    private fun runAfterPricesModified(productType: String? = null) {
        // Marks one price set as loaded by its type name, ignoring other types. Once both sets are
        // loaded, it dismisses the loading dialog, replays queued intents and may open the
        // deferred deep link. The 'hasShownDeferredDeepLinkOffer' preference is set on the first
        // call with both flags true, whether or not a link was pending. So a deferred link opens
        // only if it is already stored at that moment, while the preference is still unset.
        Log.i(TAG, "Prices have been modified: '$productType'")

        if (productType != null) {
            when (PurchasableProductType.fromString(productType)) {
                PurchasableProductType.INAPPPURCHASE -> inAppPurchasePricesLoaded = true
                PurchasableProductType.SUBSCRIPTION -> subscriptionPricesLoaded = true
                else -> {}
            }
        }

        if (inAppPurchasePricesLoaded && subscriptionPricesLoaded) {
            // Prices have (now) been modified
            deepLinkLoadingDialog?.dismiss()

            val databaseController = DatabaseController(databaseService)

            // Handle any intents that were waiting for the prices
            for (intent in intentsToProcessAfterPrices) {
                // Replayed intents now see both flags true, so their actions run instead of being
                // queued again, and nothing is added to the list while it is being walked. The
                // list is cleared only after the loop.
                handleIntent(intent)
            }
            intentsToProcessAfterPrices.clear()

            val shownDeferredDeepLinkOffer = databaseController.getBooleanPreference("hasShownDeferredDeepLinkOffer")
                ?: false

            if (shownDeferredDeepLinkOffer) {
                // Already shown
                if (deeplinkToOpenAfterPriceRefresh != null) {
                    Log.w(TAG, "Not showing offer; already shown deferred deep link offer")
                }
            } else {
                // UriIntentMapper turns the stored link into a storefront intent, which is
                // started. The link is then cleared, so a later call cannot open it twice.
                deeplinkToOpenAfterPriceRefresh?.let {
                    Log.i(TAG, "- Now opening prices modified deep link")
                    // Automatically open it now.
                    startActivity(UriIntentMapper(applicationContext, IntentHelper()).createStorefrontIntent(Uri.parse(it)))
                    deeplinkToOpenAfterPriceRefresh = null
                }
            }

            databaseController.setBooleanPreference("hasShownDeferredDeepLinkOffer", true)
        }
    }

    /**
     * Show a low space warning dialog based on the amount of space left.
     */
    private fun showLowSpaceWarning(spaceLeft: String) {
        // Puts the remaining-space text from the broadcast into a fixed warning message; OK only
        // dismisses the dialog.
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
        // Same dialog form as the warning, used when a download cannot start for lack of space.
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
        // Logs the banner tap with the title of the current pager page under property key 7, then
        // uses the same tap handling as the carousel. tabsList is indexed by pager position, so
        // the two must stay in step; setupTabs and refreshTabList keep them in step by rebuilding
        // both together.
        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)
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
        // Carousel taps are not logged here, unlike footer taps.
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
        // Decides what a footer or carousel tap does, in order of priority. A non-empty deep link
        // wins and is opened as a storefront intent. Otherwise, a buy action with a non-empty
        // identifier broadcasts 'purchaseSingle' with that identifier as the legacy issue id. The
        // subscribe page action broadcasts 'switchTab' to 'Subscribe', which switchTab matches
        // case-insensitively. Both broadcasts come back into handleIntent. Returns whether
        // anything was started.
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
            DEEPLINK_ACTION_BUY_SPECIAL, DEEPLINK_ACTION_BUY_ISSUE -> {
                if (identifier?.isNotEmpty() == true) {
                    val intent = Intent("purchaseSingle")
                    intent.putExtra("issueLegacyId", identifier)

                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                    return true
                }
            }

            DEEPLINK_ACTION_SUBSCRIBE_PAGE -> {
                val intent = Intent("switchTab")
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                return true
            }

            else -> return false
        }

        return false
    }

    /**
     * Respond to a data capture result received in an intent.
     */
    private fun handleDataCaptureAction(intent: Intent) {
        // Handle data capture-related stuff
        if(intent.getBooleanExtra("datacaptureSent", false)) {
            // Both extras are checked independently, so one intent can both thank the user and
            // remove the data capture option.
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
        // The drawer item is hidden, not removed. Nothing happens if the drawer or its navigation
        // view cannot be found.
        val navigationView = mDrawerLayout?.findViewById<NavigationView>(com.magazinecloner.yourhome.R.id.nav_view)
        if (navigationView != null) {
            navigationView.menu?.findItem(R.id.drawer_promotions)?.isVisible = false
        }
    }

    /**
     * Called via a deep link for opening an issue.
     */
    private fun onIssueDeeplinkOpen(issueId: String, page: Int? = null) {
        // Deep links name the issue by legacy id, so the lookup passes null for the new id. Unlike
        // a cover tap, only a fully downloaded owned issue opens directly, at the requested page
        // if one is given. An issue that needs an update goes to see inside, and an unknown id
        // does nothing.
        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(null, issueId)
        if (issue != null) {
            if (issue.owned && issue.downloadStatus == Issue.DownloadStatus.DOWNLOADED) {
                // Open issue contents
                openIssue(issue.id, page)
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
        // An owned issue opens when it is downloaded or has an update pending. Anything else,
        // including an owned issue not yet downloaded, goes to see inside. An unknown issue does
        // nothing.
        val issueId = intent.getStringExtra("issueId")

        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(issueId)
        if (issue != null) {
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
        // Registers a one-shot back callback tied to this activity's lifecycle. The first back
        // press goes to desiredTabIndex instead of leaving, and the callback then disables itself,
        // so the next press behaves normally. Only the newest callback is kept in
        // activeBackButtonCallback.
        Log.i(TAG, "Setting up a back button override")

        activeBackButtonCallback = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.i(TAG, "Back button override")
                goToTab(desiredTabIndex)
                this.isEnabled = false
            }
        }

        onBackPressedDispatcher.addCallback(this, activeBackButtonCallback!!)
    }

    /**
     * Switch to the tab with the given title.
     */
    private fun switchTab(desiredTabTitle: String?) {
        // Finds the first tab whose title matches case-insensitively and moves to it. Moving to a
        // MORE or SUBSCRIBE tab sets a back override that returns to the tab the user came from.
        // Nothing moves when the title is null, the pager has no current item, the tab layout is
        // missing, or the matching tab is already current.
        Log.i(TAG, "Switching tab...")
        if (desiredTabTitle == null) {
            Log.e(TAG, "- Tab title parameter was null")
            return
        }
        val storefrontViewPager: CustomViewPager? = findViewById(R.id.storefront_view_pager)
        val currentTabIndex: Int = storefrontViewPager?.currentItem ?: -1
        if (currentTabIndex < 0) {
            Log.e(TAG, "- Could not get current tab index from storefront_view_pager")
            return
        }
        val storefrontTabs = findViewById<TabLayout?>(R.id.storefront_tab_layout)
        if (storefrontTabs != null) {
            for ((index, tab) in tabsList.withIndex()) {
                if (tab.title.lowercase(Locale.getDefault()) == desiredTabTitle.lowercase(
                        Locale.getDefault()
                    )
                ) {
                    Log.v(TAG, "- Going to $desiredTabTitle tab (index $index)")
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
        // Stores the new status every time, but reshapes the screen only when the status changed.
        // Becoming a subscriber rebuilds the footer and removes the Subscribe tab, resetting the
        // return tab to 0 so refreshTabList does not land on a shifted index. Losing the status
        // reloads every stored tab. subscriptionEnd is multiplied by 1000 to make a Date and is
        // used only for the log line.
        val previouslyActivelySubscribed = this.isActivelySubscribed
        this.isActivelySubscribed = subscriptionActive

        // Update the "last known" status or active status in preferences
        val databaseController = DatabaseController(databaseService)
        databaseController.setBooleanPreference("lastSubscriptionStatus", subscriptionActive)

        if (subscriptionActive == previouslyActivelySubscribed) {
            return
        }

        // Set up the footer for the new subscription status
        setupFooter(subscriptionActive)

        if (subscriptionActive) {
            val subscriptionEndTime = Date((subscriptionEnd ?: 0L) * 1000)
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            Log.i(TAG, "Subscription modified: Subscriber since ${dateFormat.format(subscriptionEndTime)}")

            // Reduce the tabs list to remove the subscribe tab
            val tabsListWithoutSubscribeTab = tabsList.filter { tab -> tab.title.lowercase(Locale.getDefault()) != SUBSCRIBE_TAB_TITLE }.toList()
            // A change in size means a Subscribe tab was present. If none was, the tabs are left
            // as they are.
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
            // Reloading from the database brings the Subscribe tab back, and refreshTabList
            // rebuilds the pager when the count or titles differ.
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

        // The result comes back to onActivityResult.
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SEE_INSIDE)
    }

    /**
     * Open a locally stored issue in the renderer.
     */
    private fun openIssue(issueId: String, desiredPage: Int? = null) {
        // Opens a stored issue in the renderer. It needs both the legacy record and the current
        // issue, plus the issue's root directory; if any is missing, the problem is logged and
        // nothing opens. currentlyOpenIssueId is set before the directory check, so page reports
        // are tied to this issue even if a later step stops. The renderer starts only when a
        // content object exists, because the view is logged with it. The legacy issue id must be
        // numeric, or parseLong throws.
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
        if (contentObject != null) {
            FabricEventLogger.getInstance(applicationContext).logIssueView(
                contentObject,
                issue
            )

            // Example: a deep link asking for page 5 opens at 5; a cover tap passes no page, so an
            // issue last left at page 12 opens at 12, and a never-opened issue opens at 0.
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
        // Cancels an issue's download, or only its update when updateOnly is true. An unknown
        // issue does nothing, and a missing content object stops the cancel before it starts.
        val databaseController = DatabaseController(databaseService)
        val issue = databaseController.getIssue(issueId)
        if (issue != null) {
            val contentObject = databaseController.getContentObject(issueId)
            if (contentObject == null) {
                Log.w(TAG, "Cannot cancel download; No content object for $issueId")
                return
            }
            Log.d(TAG, "Cancelling issue download for ${contentObject.title}")
            issueDownloadManager.cancelDownload(issue, updateOnly, true)
        }
    }

    /**
     * Retries a download or an update when online; isUpdate decides which. Unlike downloadIssue
     * and updateIssue, this passes a fourth argument, true, to downloadOrQueueIssue. Intents
     * without 'issueId' are ignored.
     */
    private fun retryIssue(intent: Intent, isUpdate: Boolean){
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, isUpdate, true)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_download_issue_reason)
                showPopup("No Internet Connection", errorMessage,"Close")
            }
        }
    }

    /**
     * Starts an update when online. When offline, the popup offers Retry, which calls this method
     * again with the same intent; Close; and Read Issue, which opens the issue through openIssue.
     */
    private fun updateIssue(intent: Intent) {
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, true)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_update_issue_choice_dialog)
                showPopup(
                    title = "No Internet Connection",
                    message = errorMessage,
                    positiveText = "Retry",
                    positiveAction = {updateIssue(intent)},
                    negativeText = "Close",
                    neutralString = "Read Issue",
                    neutralAction = {openIssue(issueId, null)}
                )
            }
        }
    }

    /**
     * Starts a first download, passing false as the update flag. When offline it shows an OK
     * popup. Intents without 'issueId' are ignored.
     */
    private fun downloadIssue(intent: Intent) {
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, false)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_download_issue_reason)
                showPopup("No Internet Connection", errorMessage,"OK")
            }
        }
    }

    /**
     * Marks the stored issue REMOVED before touching any file. It then deletes the manifest file
     * and root directory on a new thread and broadcasts 'issueModified' without waiting for the
     * deletion to finish. Both File references are read into locals first, so the thread never
     * reads the issue object.
     */
    private fun archiveIssue(intent: Intent){
        // The code inside the if statement will only execute if the intent has an issueId.
        if (intent.hasExtra("issueId")) {
            // Get the issueId from the intent extra
            val issueId = intent.getStringExtra("issueId")

            Log.i(TAG, "Issue $issueId archive request")

            // Take the supplied issueId and get the correct Issue from the database
            val issue: Issue? = DatabaseController(databaseService).getIssue(issueId)

            if (issue != null) {
                // Change DownloadStatus flag to removed
                issue.downloadStatus = Issue.DownloadStatus.REMOVED
                // Add the updated issue back into the database
                DatabaseController(databaseService).updateIssue(issue)
                Log.i(TAG, "Deleting '${issue.legacyRootDirectory?.path}'")
                val legacyManifestFile = issue.legacyManifestFile
                val legacyRootDirectory = issue.legacyRootDirectory
                // Delete the legacy files off the main thread
                thread(start = true) {
                    legacyManifestFile?.delete()
                    legacyRootDirectory?.deleteRecursively()
                }

                val localIntent = Intent("issueModified")
                issueId?.let { localIntent.putExtra("issueId", it) }
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
            }
        }
    }

    /**
     * Every in-app web page goes through SimpleWebViewActivity. clearCookies is forwarded as the
     * 'clearCookie' extra and stays false unless a caller asks for it.
     */
    private fun openSimpleWebViewActivity(url: String, clearCookies: Boolean = false) {
        val intent = Intent(applicationContext, SimpleWebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("clearCookie", clearCookies)
        startActivity(intent)
    }

    /**
     * Shows a snackbar on the content view, or nothing if that view is missing. An indefinite
     * snackbar never hides by itself, so it gets a dismiss action. Snackbar's duration constants
     * are negative for short and indefinite and 0 for long.
     */
    private fun showSnackbar(message: String, timespan: Int = Snackbar.LENGTH_LONG) {
        findViewById<View>(android.R.id.content)?.let {
            val snackbar = Snackbar.make(it, message, timespan)
            if (timespan == Snackbar.LENGTH_INDEFINITE) snackbar.setAction(R.string.snackbar_dismiss, View.OnClickListener { snackbar.dismiss() })
            snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, R.color.snackbarTextColour))
            snackbar.show()
        }
    }

    /**
     * One-button popup. getButton returns the button only after show, so the colour is set last.
     */
    internal fun showPopup(title:String, message:String, buttonText:String) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(buttonText) { di: DialogInterface, _: Int ->
            di.dismiss()
        }

        val dialog = d.create()
        dialog.show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    /**
     * Popup with a positive action and an optional negative button that only dismisses. The action
     * runs before the dialog is dismissed. The negative button is recoloured only when it was
     * added, since getButton returns null otherwise.
     */
    private fun showPopup(
        title:String,
        message:String,
        positiveText:String,
        negativeText: String? = null,
        positiveAction: () -> Unit
    ) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(positiveText, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                positiveAction()
                di?.dismiss()
            }
        })
        if(negativeText != null){
            d.setNegativeButton(negativeText) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
        }
        val dialog = d.create()
        dialog.show()
        if(negativeText != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    /**
     * Three-button form used by updateIssue. Positive and neutral each run their action and then
     * dismiss; the optional negative only dismisses. Every button present is recoloured after
     * show.
     */
    private fun showPopup(
        title: String,
        message: String,
        positiveText: String,
        negativeText: String? = null,
        positiveAction: () -> Unit,
        neutralString: String,
        neutralAction: () -> Unit
    ) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(positiveText, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                positiveAction()
                di?.dismiss() } })
        d.setNeutralButton(neutralString, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                neutralAction()
                di?.dismiss() } })
        if(negativeText != null){
            d.setNegativeButton(negativeText) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
        }
        val dialog = d.create()
        dialog.show()
        if(negativeText != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    /**
     * The outcome of the form is handled by handleDataCaptureAction when a
     * 'dataCaptureActionCompleted' broadcast arrives.
     */
    private fun showDataCapture() {
        val intent = Intent(applicationContext, DataCaptureActivity::class.java)
        startActivity(intent)
    }

    /**
     * Sets the toolbar as the action bar and prepares the drawer. Dynamic screen items are
     * inserted before any visibility rule runs. Then the data capture, support, promotions, inbox
     * and manage account items are hidden according to string resources, a stored preference and a
     * system setting. The home button shows the burger icon that updateNumberOfUnreadMessages
     * later swaps.
     */
    private fun setupCustomToolbar(){
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.storefront_toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.overflowIcon = getDrawable(R.drawable.ic_mat_kebab)
        }
        setSupportActionBar(toolbar)

        var supportActionBar = supportActionBar

        // Find the drawer layout and set up a listener for it
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout?.addDrawerListener(object: DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerClosed(drawerView: View) {
                FabricEventLogger.getInstance(applicationContext).logAction("Component - Hamburger menu", "Closed")
            }
            override fun onDrawerOpened(drawerView: View) {
                FabricEventLogger.getInstance(applicationContext).logAction("Component - Hamburger menu", "Shown")
            }
        })

        val navigationView = mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this)

            insertMenuItems(navigationView)

            // A string resource value of 'disabled' removes the item for every user. Otherwise, a
            // stored 'disable_data_capture' of true removes it for this user only; a missing
            // preference keeps it.
            if(getString(R.string.show_data_capture_menu) == "disabled") {
                removeDataCaptureOption()
            } else {
                // hide data capture if it has been disabled
                val disableDataCapture = DatabaseController(databaseService).getBooleanPreference("disable_data_capture")
                if (disableDataCapture != null && disableDataCapture) {
                    removeDataCaptureOption()
                }
            }

            // Firebase Test Lab sets this system setting to 'true' on its devices.
            if (Settings.System.getString(contentResolver, "firebase.test.lab") == "true") {
                // testing on Firebase Test Lab: hide the support and promotions menu items
                val testLabNavigationView = mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)
                listOf<Int>(
                    R.id.drawer_support,
                    R.id.drawer_promotions
                ).forEach {
                    val item = testLabNavigationView?.menu?.findItem(it)

                    item?.isVisible = false
                }
            }

            if(getString(R.string.show_ua_inbox_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.drawer_inbox)?.isVisible = false
            }

            if(getString(R.string.show_manage_account_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.drawer_manage_account)?.isVisible = false
            }

            val versionNumber = "6.2.9".replace("Fabric ", "")
            // A version string under 10 characters, like the one shown, gives the long form
            // 'Version 6.2.9 Build 14050'; a longer one would give the short form.
            val version = when {
                versionNumber.length < 10 -> "Version $versionNumber Build 14050"
                else -> "v$versionNumber b14050"
            }

            navigationView.menu?.findItem(R.id.drawer_version)?.title = version
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_mat_burger)

    }

    /**
     * Adds one drawer item per stored dynamic screen, each with group 0, item id 0, order 25 and
     * the star icon. Because they all share id 0, onNavigationItemSelected can tell them apart
     * only by title, and openDynamicScreen looks the screen up by that title.
     */
    private fun insertMenuItems(navMenu: NavigationView) {
        //Load in all of the dynamic screens
        val dbController = DatabaseController(databaseService)
        val dynamicScreens = dbController.dynamicScreens
        for (dynamicScreen in dynamicScreens) {
            val icon = R.drawable.ic_mat_star

            val menuItem = navMenu.menu.add(0,0,25,dynamicScreen.menuString)
            menuItem.setIcon(icon)

        }
    }


    /**
     * Callback from the feed reader having finished.
     */
    private fun onFinishReadingFeed(changesWereFound: Boolean) {
        // Rebuilds the tab list from the database after a feed read, forcing a pager rebuild when
        // the feed changed. It then refreshes product prices and stops the pull-to-refresh
        // spinner.
        Log.d(TAG, "Finished reading feed")
        // The feed read may have changed the stored tabs; subscribers still get no Subscribe tab.
        tabsList = DatabaseController(databaseService).getStorefrontTabs().filter {
            !isActivelySubscribed || it.title.lowercase(Locale.getDefault()) != SUBSCRIBE_TAB_TITLE
        }
        refreshTabList(changesWereFound)

        // Tell listeners either that the feed changed or that the web views should refresh
        if (changesWereFound) {
            val updateFeedIntent = Intent()
            updateFeedIntent.action = "onFeedRefresh"
            updateFeedIntent.putExtra("calling_class", StorefrontActivity::class.java.simpleName)
            updateFeedIntent.putExtra("calling_method", "onFinishReadingFeed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateFeedIntent)
        } else {
            val updateWebViewsIntent = Intent()
            updateWebViewsIntent.action = "refreshWebViews"
            updateWebViewsIntent.putExtra("calling_class", StorefrontActivity::class.java.simpleName)
            updateWebViewsIntent.putExtra("calling_method", "onFinishReadingFeed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateWebViewsIntent)
        }
        purchaserHelper.refreshSkuDetails()
        val swipeRefreshLayout: CustomSwipeLayout = findViewById(R.id.sl_swipe)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Stops the spinner started by pull-to-refresh and explains the failure in a popup.
     */
    private fun onRefreshFailure() {
        // Probably lost internet connection
        val swipeRefreshLayout: CustomSwipeLayout = findViewById(R.id.sl_swipe)
        swipeRefreshLayout.isRefreshing = false

        showPopup("No Internet Connection",
            "To pull down the latest issues and offers, please make sure you have an internet connection.",
            "OK"
        )
    }

    /**
     * Rebuilds the tab layout and the pager data when forced, when the tab count differs, or when
     * any title at the same position differs; otherwise the views stay as they are. Example: three
     * tabs on screen and two in tabsList triggers a rebuild on the count alone. Either way it
     * returns to the tab index saved before the rebuild, and goToTab clamps that index if the list
     * shrank.
     */
    private fun refreshTabList(forceRefresh: Boolean = false) {
        val currentTab = historicTabIndex

        Log.i(TAG, "Refreshing tab list...")

        val storefrontTabLayout: TabLayout = findViewById(R.id.storefront_tab_layout)
        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)

        var haveTabsChanged = forceRefresh
        // Check if tabs are the same as what's in the database
        if (!haveTabsChanged && storefrontTabLayout.tabCount != tabsList.count()) {
            // Tab counts are different. Definitely re-do
            haveTabsChanged = true
        } else if (!haveTabsChanged) {
            for (i in 0 until storefrontTabLayout.tabCount) {
                if (storefrontTabLayout.getTabAt(i)?.text != tabsList[i].title) {
                    // Title different. Re-do
                    haveTabsChanged = true
                }
            }
        }
        if (haveTabsChanged) {
            storefrontTabLayout.removeAllTabs()
            for (tab: StorefrontTab in tabsList) {
                storefrontTabLayout.addTab(storefrontTabLayout.newTab().setText(tab.title))
            }
            (storefrontViewPager.adapter as StorefrontPagerAdapter)
                .changeDataset(tabsList)
            storefrontTabLayout.isSelected = true
        } else {
            Log.e(TAG, "No need to refresh tabs")
        }
        goToTab(currentTab)
    }

    /** Tabs **/

    // region Tabs
    /**
     * Try to reload the tab the user was on if possible
     */
    private fun goToTab(newTab: Int) {
        // Records the index as the historic tab, then moves the pager there, clamped to the page
        // views it has. With 4 pages, 7 goes to 3 and -2 goes to 0. With no pages yet, only the
        // historic index is stored, and the call posted from setupTabs moves the pager later.
        setHistoricTab(newTab)

        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)

        // Make sure we don't try to go to a tab we can't see yet
        if (storefrontViewPager.childCount == 0) {
            Log.e(TAG, "Tabs list size is zero. Changing historic tab")
        } else {
            Log.d(TAG, "Going to tab $newTab (there are " +
                    "${storefrontViewPager.childCount} tabs right now...)")
            val actualTabToGoTo = newTab.coerceAtLeast(0).coerceAtMost(
                storefrontViewPager.childCount - 1)
            if (actualTabToGoTo != newTab) {
                Log.v(TAG, "- Actually going to $actualTabToGoTo")
            }
            storefrontViewPager.currentItem = actualTabToGoTo
        }
    }
    // endregion

    // region Setup
    /** BACK BUTTON **/
    internal fun removeActiveBackButtonCallbacks() {
        // Disables the last back override rather than unregistering it, so normal back behaviour
        // returns. Earlier overrides are not tracked here; each one disables itself once used.
        activeBackButtonCallback?.let {backCallback ->
            if (backCallback.isEnabled) {
                Log.i(TAG, "Removed back button callback")
                backCallback.isEnabled = false
            } else {
                Log.i(TAG, "Back button callback already disabled")
            }
        }
    }

    /**
     * Builds the tabs, the pager and their listeners; subscribers get no Subscribe tab. Existing
     * tabs are cleared first when the layout already has children. The start index is clamped into
     * 0..tabsList.size before the adapter exists. A posted goToTab moves there after the first
     * layout. The footer is set up last because it reads the tab title at the pager's current
     * item.
     */
    private fun setupTabs() {
        Log.v(TAG, "Setting up tabs...")
        // List of all tabs we have
        tabsList = DatabaseController(databaseService).getStorefrontTabs()

        if (isActivelySubscribed) {
            tabsList = tabsList.filter {
                it.title.lowercase(Locale.getDefault()) != SUBSCRIBE_TAB_TITLE
            }
        }

        val storefrontTabLayout: TabLayout = findViewById(R.id.storefront_tab_layout)
        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)

        // If we already've populated it, destroy and rebuild
        if (storefrontTabLayout.childCount > 0) {
            storefrontTabLayout.removeAllTabs()
            storefrontViewPager.removeAllViews()
        }
        // Create a tab for each
        for (tab: StorefrontTab in tabsList) {
            storefrontTabLayout.addTab(storefrontTabLayout.newTab().setText(tab.title))
        }

        val startingTab = historicTabIndex.coerceIn(0, tabsList.size)
        setHistoricTab(startingTab)

        // SWIPE (pull) TO REFRESH
        val refreshContainerLayout: CustomSwipeLayout =
            findViewById(com.magazinecloner.yourhome.R.id.sl_swipe)
        // Pull-to-refresh forces a feed read and refreshes purchases. The spinner is stopped by
        // onFinishReadingFeed or onRefreshFailure.
        refreshContainerLayout.setOnRefreshListener {
            Log.d(TAG, "Refreshing from swipe...")
            // Check pending feed updates etc.
            feedManager.readFeeds(this@StorefrontActivity.applicationContext, true)
            purchaserHelper.updatePurchasesAndSubscriptions()
        }

        var moreFromUsUrl = getString(R.string.more_from_us_url)
        moreFromUsUrl = mutateMoreFromUsUrl(moreFromUsUrl)

        storefrontViewPager.adapter = StorefrontPagerAdapter(
            supportFragmentManager, tabsList, moreFromUsUrl)
        // Keep every tab's page alive
        storefrontViewPager.offscreenPageLimit = tabsList.size
        // The pager and the tab layout follow each other: a swipe selects the matching tab, and
        // selecting a tab sets the pager item. Setting the item that is already current does not
        // fire onPageSelected again, so the two do not loop.
        storefrontViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Only allow pull to refresh while the pager is not being dragged
                refreshContainerLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                storefrontTabLayout.getTabAt(position)?.select()
            }
        })

        storefrontTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                storefrontViewPager.currentItem = tab.position
                val tabText: String? = tab.text?.toString()
                FabricEventLogger.getInstance(this@StorefrontActivity.applicationContext)
                    .logAction("Component - Tab bar", "Tab tapped", tabText)
                FabricEventLogger.getInstance(this@StorefrontActivity.applicationContext)
                    .logScreenView(tabText ?: "Unknown tab")

                // Only COVERGRID tabs run the carousel, starting with the active-user delay; any
                // other tab stops it.
                if (tabsList[tab.position].displayType == StorefrontTabDisplayType.COVERGRID) {
                    // If we're on a covergrid, start the timer for updating the images
                    setupCarouselTimer(CAROUSEL_DELAY_USER_ACTIVE, CAROUSEL_DELAY_USER_IDLE)
                } else {
                    carouselTimer?.cancel()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                Log.d(TAG, "You're already here...")
            }
        })

        storefrontTabLayout.post {
            // Go back to the last tab once the tab layout has been laid out
            if (historicTabIndex >= 0) {
                goToTab(historicTabIndex)
            }
        }
        setupFooter(isActivelySubscribed)
    }
    // endregion


    private fun setupFooter(subStatus: Boolean) {
        // Picks one random footer item to show, leaving out subscribe-page items for subscribers.
        // If no items remain, the banner is hidden and disableFooter is set. Large and xlarge
        // screens prefer filePath. Smaller screens prefer filePathMobile in portrait or
        // multi-window and filePath in landscape. Each choice falls back to the other path when
        // empty. Each call may show a different item.
        var footerItems = if (subStatus) {
            DatabaseController(databaseService).footerItems.filter { it.action != DEEPLINK_ACTION_SUBSCRIBE_PAGE }
        } else {
            DatabaseController(databaseService).footerItems
        }

        if (footerItems.isEmpty()) {
            // There are no footer items, let's go ahead and hide it and not do anything else
            findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.GONE
            disableFooter = true
            return
        } else {
            disableFooter = false
        }

        // Turn the banner back on
        findViewById<ImageView>(R.id.bottom_banner)?.visibility = View.VISIBLE

        // Grab a random item
        val singleItem = footerItems.random()

        val isTabletOnPhoneMode: Boolean =
            (resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK)) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    (resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK)) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE;

        var filePath = if (isTabletOnPhoneMode) {
            if (singleItem.filePath.isNotEmpty()) {
                singleItem.filePath
            } else {
                singleItem.filePathMobile
            }
        } else {
            val isPortraitMode = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            val isInMultiMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInMultiWindowMode else false


            if (isPortraitMode || isInMultiMode) {
                if (singleItem.filePathMobile.isNotEmpty()) {
                    singleItem.filePathMobile
                } else {
                    singleItem.filePath
                }
            } else {
                if (singleItem.filePath.isNotEmpty()) {
                    singleItem.filePath
                } else {
                    singleItem.filePathMobile
                }
            }
        }

        // Now display the item
        findViewById<ImageView>(R.id.bottom_banner).run {
            // Load the image
            Glide.with(context).load(filePath).into(this)

            // Create on click listener. We send a broadcast
            setOnClickListener {
                // The tap goes out as a 'footerTap' broadcast, which handleIntent passes to
                // onFooterTap with these three values.
                val intent = Intent("footerTap").apply {
                    putExtra("mediaAction", singleItem.action)
                    putExtra("mediaLink", singleItem.link)
                    putExtra("mediaAdaptDeepLink", singleItem.adaptDeepLink)
                }

                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }

            // Log impressions.
            // Grab the current tab title
            val tabTitle = tabsList[this@StorefrontActivity.findViewById<CustomViewPager>(R.id.storefront_view_pager).currentItem].title

            // Set the footer link so we can use it in the tap events too
            footerLink = singleItem.link

            // Analytics properties: the current tab title under key 7
            val properties = mapOf(Pair(7, tabTitle))

            // Each call logs one impression for the item it just showed.
            FabricEventLogger.getInstance(applicationContext).logAction("Component - Bottom banner",
                    "Banner viewed", footerLink, properties)
        }
    }


    /**
     * Sets the index of the 'Historic' tab, clamped between 0 and the number of tabs.
     */
    internal fun setHistoricTab(index: Int) {
        // Clamps to 0..tabsList.size: with five tabs, 9 becomes 5 and -1 becomes 0. The upper
        // bound is the size itself, so goToTab clamps again against the pages that exist.
        historicTabIndex = index.coerceAtLeast(0)
        historicTabIndex = historicTabIndex.coerceAtMost(tabsList.size)
        Log.d(TAG, "Changing historic tab to $historicTabIndex")
    }

    /**
     * Debug toggle: it writes the flipped status and broadcasts 'subscriptionModified', so the
     * change goes through the same handleIntent path as a real status change.
     */
    private fun toggleSubsStatus() {
        val intent = Intent("subscriptionModified")

        // Store the toggled subscription status locally
        DatabaseController(databaseService).setBooleanPreference("lastSubscriptionStatus",
                !isActivelySubscribed)

        intent.putExtra("isActiveSubscriber", !isActivelySubscribed)
        intent.putExtra("subscriberSince", System.currentTimeMillis())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Debug: asks listeners on the current screen, by broadcast, to invalidate their latest issue.
     * This activity does not register for that action.
     */
    private fun invalidateLatestIssue() {
        val intent = Intent("invalidateLatestIssueOnCurrentScreen")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Debug: marks each issue returned by getIssues as owned, then broadcasts 'issueModified'
     * once.
     */
    private fun tomMode() {
        val issues = DatabaseController(databaseService).getIssues()

        issues.forEach {
            it.owned = true
            DatabaseController(databaseService).updateIssue(it)
        }

        val intent = Intent("issueModified")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Debug: clears ownership on the same issues and broadcasts 'issueModified' once.
     */
    private fun zeroMode() {
        val issues = DatabaseController(databaseService).getIssues()

        issues.forEach {
            it.owned = false
            DatabaseController(databaseService).updateIssue(it)
        }

        val intent = Intent("issueModified")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Debug notification: on API 26 and up it uses the 'misc' channel, since a channel id is
     * required there. Notification id 0 means each test replaces the previous one.
     */
    private fun testNotification() {
        val builder = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(this, "misc")
            else -> Notification.Builder(this)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(resources.getColor(R.color.primaryBrandColor))
        }

        builder.setContentTitle("This is a test notification")
        builder.setContentText("With some test content")

        builder.setSmallIcon(R.drawable.ic_notification)

        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(0, notification)
    }

    /**
     * Debug: forces a crash through Crashlytics to check crash reporting.
     */
    private fun crash() {
        Crashlytics.getInstance().crash()
    }

    /**
     * Drawer path for dynamic screens, found by the item's title. Only the 'library' screen is
     * supported; any other id shows a snackbar, and an unknown title does nothing.
     */
    @Throws(JSONException::class)
    private fun openDynamicScreen(menuItem: MenuItem) {
        val thisDynamicScreen = DatabaseController(databaseService).getDynamicScreenForMenuTitle(menuItem.title.toString())

        thisDynamicScreen?.let {
            when (it.id) {
                "library" -> openSubsOnlyScreen(thisDynamicScreen)
                else -> showSnackbar("We don't currently support opening '${it.id}' from the menu screen")
            }
        }
    }

    /**
     * Broadcast path for dynamic screens, found by id among all stored screens. An empty store is
     * logged and otherwise behaves like an unknown id.
     */
    private fun openDynamicScreen(screenId: String) {
        val allDynamicScreens = DatabaseController(databaseService).dynamicScreens
        if (allDynamicScreens.isEmpty()) {
            Log.w(TAG, "No dynamic screens to show")
            return
        }

        val thisDynamicScreen = allDynamicScreens.firstOrNull { it.id == screenId}

        thisDynamicScreen?.let {
            when (it.id) {
                "library" -> openSubsOnlyScreen(it)
                else -> showSnackbar("We don't currently support opening '${it.id}' from the menu screen")
            }
        }
    }

    /**
     * Only a non-null 'dynamicScreenID' extra is passed on.
     */
    private fun openDynamicScreen(intent: Intent) {
        if (intent.hasExtra("dynamicScreenID")) {
            intent.getStringExtra("dynamicScreenID")?.let {
                openDynamicScreen(it)
            }
        }
    }

    /**
     * Controls access to a subscriber-only screen. A subscriber with a Flex ID gets the screen
     * with its JSON, and a subscriber without one sees a verifying notice. Anyone else gets a
     * popup whose positive button broadcasts 'switchTab' to 'Subscribe', which matches the
     * subscribe tab case-insensitively.
     */
    private fun openSubsOnlyScreen(thisDynamicScreen: DynamicScreen) {
        // We can only show this activity to subscribers
        if (isActivelySubscribed) {
            // But we also cannot show this activity if we don't have a Flex ID yet
            if (FlexHelper().hasFlexId(applicationContext)) {
                val intent = Intent(applicationContext,
                        SubscriberOnlyContentActivity::class.java)
                intent.putExtra("dynamicJson", thisDynamicScreen.screenJson.toString())
                startActivity(intent)
            } else {
                Log.d(TAG, "User subscribed but app does not have a Flex ID yet")
                var alertDialogBuilder = android.app.AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(getString(R.string.subscriber_only_content_verifying_title))
                alertDialogBuilder.setMessage(getString(R.string.subscriber_only_content_verifying_message))
                alertDialogBuilder.setPositiveButton(getString(R.string.subscriber_only_content_verifying_dismiss)) { dialog, _ -> dialog.dismiss() }
                alertDialogBuilder.create().show()
            }
        } else {
            // If not subscribed, show popup that will switch to the subscription tab
            Log.d(TAG, "User not subscribed, showing Subscriber Only Content popup")
            var alertDialogBuilder = android.app.AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(getString(R.string.subscriber_only_content_not_allowed_popup_title))
            alertDialogBuilder.setMessage(getString(R.string.subscriber_only_content_not_allowed_popup_message))
            alertDialogBuilder.setPositiveButton(getString(R.string.subscriber_only_content_not_allowed_popup_positive)) { dialog, _ ->
                val intent = Intent()
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                dialog.dismiss()
            }
            alertDialogBuilder.setNegativeButton(getString(R.string.subscriber_only_content_not_allowed_popup_negative)) { dialog, _ -> dialog.dismiss() }
            alertDialogBuilder.create().show()
        }
    }

    /**
     * Debug: logs each stored product whose price tag is null or blank and reports the count.
     */
    private fun checkIssuePrices() {
        Log.i(TAG, "Checking missing prices...")

        val noPriceProducts = DatabaseController(databaseService).getProducts()
            .filter { it.priceTag.isNullOrBlank() }

        noPriceProducts.forEach {
            Log.w(TAG, "- ${it.productSku} (${it.productFriendlyName}) is missing a price tag.")
        }

        showSnackbar("${noPriceProducts.size} missing prices")
    }

    private fun openDownloadedIssuesScreen() {
        // Open the Downloaded Issues screen (managed from its own class)
        val downloadedIssuesIntent = Intent(this, DownloadedIssuesActivity::class.java)
        // The request codes here and below must match what onActivityResult checks.
        startActivityForResult(downloadedIssuesIntent, ACTIVITY_REQUEST_CODE_DOWNLOADED_ISSUES)
    }

    /**
     * Decided by a string resource: 'enabled' opens manage account for a result handled in
     * onActivityResult, while any other value opens login directly, with no result.
     */
    private fun openManageAccount() {
        if (resources.getString(R.string.show_content_without_login) == "enabled") {
            // Open the Manage Account screen (managed from its own class), waiting for its result
            val manageAccountIntent = Intent(this, ManageAccountActivity::class.java)
            startActivityForResult(manageAccountIntent, ACTIVITY_REQUEST_CODE_MANAGE_ACCOUNT)
        } else {
            // Just take us to the login activity
            startActivity(Intent(this, LogInActivity::class.java))
        }
    }

    /**
     * Logs the inbox as a screen view before Urban Airship opens its own inbox activity.
     */
    private fun openUrbanAirshipInbox() {
        // Urban Airship Inbox
        FabricEventLogger.getInstance(applicationContext).logScreenView("Urban Airship Inbox")
        UAirship.shared().inbox.startInboxActivity()
    }


    /**
     * Debug: drops the database. On success the whole process exits with code 0; on failure a
     * snackbar says connections are likely still open.
     */
    private fun dropDatabase() {
        // Remove all currently open realm connections and delete the file
        val result = DatabaseController(databaseService).dropDatabase(
                applicationContext)

        // Root view for the Snackbar
        val rootView = findViewById<View>(android.R.id.content)

        // Null shouldn't happen. We're on a proper activity by this point
        rootView?.let {
            if (result) {
                // Once the file has been checked for deletion, we should kill the app entirely
                exitProcess(0)
            } else {
                val dbNotDeletedSnackbar = Snackbar
                        .make(it, "Realm DB not deleted. Database connections are probably still open",
                                Snackbar.LENGTH_LONG)
                dbNotDeletedSnackbar.show()
            }
        }
    }

    /**
     * The debug dump needs write permission for external storage. Without it, the user either sees
     * a rationale snackbar first or is asked directly with request code 9001. The answer arrives
     * in onRequestPermissionsResult, which calls back here when permission is granted.
     */
    private fun requestDatabaseDump() {
        val writePermissionGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (writePermissionGranted != PackageManager.PERMISSION_GRANTED) {
            // Access to the external storage is mandatory
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.v(TAG, "Should show request permission rationale")
                requestExternalStoragePermission()
            } else {
                // Request permission for writing to external storage
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        9001)
            }
        } else {
            // Write permission granted, dump the database
            DatabaseController(databaseService).dumpDatabase(applicationContext)
        }
    }


    /**
     * Debug list of the three bundles, each labelled with its status: ' 2' when the product SKU
     * ends in one of two test suffixes, ' (No price)' when it has no price tag, and ' (No
     * product)' when none is found. The tapped index maps back into allTheBundles, so the labels
     * must stay in that list's order.
     */
    private fun showBundleSelection() {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Choose bundle to test purchase")

        val allTheBundles: List<IssueBundle> = listOf(IssueBundle.CYC, IssueBundle.BIB, IssueBundle.CYSE)

        // Before we show our Bundles to pick, append a status to each one

        var finalBundleStrings = allTheBundles.map {bundle ->
            // Start with the bundle name
            var itemTitle = bundle.toString()

            // Grab the correct product
            val thisProduct = purchaserHelper.getProductForBundle(bundle, true)
            // Test products end in one of these SKU suffixes
            val hasTestProduct = thisProduct?.productSku?.substringAfterLast(".") in listOf("allbackissues2", "allspecials2")

            if (hasTestProduct) {
                itemTitle += " 2"
            }

            thisProduct?.let {
                if (it.priceTag == null) {
                    itemTitle += " (No price)"
                }
            } ?: run {
                itemTitle += " (No product)"
            }

            // Now ship it!
            itemTitle
        }.toTypedArray<CharSequence>()

        builder.setItems(finalBundleStrings) { _, item ->
            val thisBundle = allTheBundles[item]

            // Ask the purchasing helper to make the purchase for us
            this.purchaserHelper.makePurchaseForBundle(thisBundle, 3)
        }

        var alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * Parses the passed intent to see if it is a third party offer intent.
     * A "thirdPartyCode" String intent extra MUST be provided.
     */
    private fun parseThirdPartyOffer(intent: Intent) {

        // Without the code extra nothing is shown, and the loading dialog is never opened.
        if (!intent.hasExtra("thirdPartyCode")) {
            Log.e(TAG, "Cannot parse third party offer: No offer code in intent")
            return
        }

        val code = intent.getStringExtra("thirdPartyCode")

        showThirdPartyOffer(code)
    }

    /**
     * Shows the third party offer for the passed code. This has to first check if there is any
     * valid product matching that code, check the user does not have an existing subscription and
     * then fetching product information to show to the user.
     */
    private fun showThirdPartyOffer(code: String) {
        // Shows a loader, then turns subscribers away at once. For anyone else, a background
        // thread picks the first subscription product whose SKU contains the code between dots:
        // code 'abc' matches 'x.abc.y' but not 'x.abcd.y'. The product must have both a price tag
        // and micros before the offer screen opens. Every exit dismisses the loader.
        val loader = LoadingBundlesDetailsFragment.newInstance()
        loader.show(supportFragmentManager, "fragname")

        if (isActivelySubscribed) {
            // A duration of 0 equals Snackbar.LENGTH_LONG.
            showSnackbar(getString(R.string.third_party_offer_already_subscribed_error), 0)
            loader.dismiss()
        } else {

            thread {
                // We go through the products we already have configured and find the offer
                // by checking if their product.productSku CONTAINS our code
                val wantedProduct = databaseService.getProducts()
                        .firstOrNull { product ->
                            product.productType == PurchasableProductType.SUBSCRIPTION &&
                                    product.productSku.contains(".$code.")
                        }

                if (wantedProduct == null) {
                    showSnackbar("Sorry, this offer is not available")
                    loader.dismiss()
                    return@thread
                }

                if (wantedProduct.priceTag == null) {
                    showSnackbar("Sorry, this offer is not currently available")
                    loader.dismiss()
                    return@thread
                }

                if (wantedProduct.priceMicros == null) {
                    showSnackbar("Sorry, but this offer is not currently available")
                    loader.dismiss()
                    return@thread
                }

                // suppress purchasing snackbars from now on
                ignorePurchasingSnackbars = true

                Log.i(TAG, "Going to show $code third party offer. Price: ${wantedProduct.priceTag}.")

                // go to third party offer screen if we finally know its details
                val showThirdPartyOffer = Intent(applicationContext, ThirdPartyOfferActivity::class.java)
                showThirdPartyOffer.putExtra("thirdPartyCode", code)
                startActivity(showThirdPartyOffer)

                loader.dismiss()
            }

        }
    }


    /**
     * Explains in an indefinite snackbar why storage access is needed; its action repeats the
     * request with code 9001.
     */
    private fun requestExternalStoragePermission() {

        Log.d(TAG, "Displaying external permission rationale to provide additional context.")
        // Provide an additional rationale to the user.
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view, R.string.permission_rationale_external_storage,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_settings_ok) {
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            9001)
                }
                .show()
    }

    /**
     * Show a snackbar informing user why she should allow the requested permissions in the settings
     * screen, with a button to open settings page.
     */
    private fun requestSettingsScreenPermissions() {
        // Used after the user has blocked the prompt for good. The snackbar action opens this
        // app's system settings page, where the permission can still be granted.
        Log.d(TAG, "requestSettingsScreenPermissions()")
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view,
                R.string.permission_rationale_external_storage_settings,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_settings_screen) { openPermissionsSettings() }
                .show()
    }

    /**
     * Open application details page, so user can change the preference.
     */
    private fun openPermissionsSettings() {

        // The 'package' URI built from packageName points the settings action at this app's
        // details page.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Builds and opens the bundle offer screen. A loader shows on the calling thread while a
     * background thread checks, in order, that a product exists for the bundle, that no stored
     * purchase has the same SKU, and that the product has a price tag and price micros. Each
     * failure shows a snackbar, dismisses the loader and stops. It then formats the description
     * arguments for the bundle type, collects cover thumbnails and starts the bundle activity.
     */
    internal fun showBundleDialog(bundle: IssueBundle)
    {
        val dialogFragment = LoadingBundlesDetailsFragment.newInstance()

        dialogFragment.show(supportFragmentManager, "fragname")

        thread {

            Log.i(TAG, "Gathering bundle dialog details")
            Log.i(TAG, "- Bundle: $bundle")

            // Get the product for the bundle
            val product = purchaserHelper.getProductForBundle(bundle, true)

            if (product == null){
                Log.e(TAG, "- Cannot show bundle; no product for bundle $bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_from_carousel))
                dialogFragment.dismiss()
                return@thread
            }
            Log.i(TAG, "- Product: ${product.productSku}")

            // Check if product has already been bought
            val purchases : List<PurchasedProduct> = DatabaseController(databaseService).getPurchases()

            if (purchases.isNotEmpty()) {
                val matchingPurchases = purchases.filter {
                    it.purchasableProduct.productSku == product.productSku
                }

                if (matchingPurchases.isNotEmpty())
                {
                    Log.e(TAG, "- Cannot show bundle; product already purchased.")
                    showSnackbar(getString(R.string.purchasing_bundle_error_already_purchased))

                    dialogFragment.dismiss()
                    return@thread
                }

            }

            // Determine price
            if (product.priceTag == null)
            {
                Log.e(TAG, "- Cannot show bundle; no pricetag for bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_pricetag_null))

                dialogFragment.dismiss()
                return@thread
            }

            // Micros are millionths of the currency unit, so 19,990,000 becomes 19.99 below.
            val priceInMicros = product.priceMicros
            if (priceInMicros == null)
            {
                Log.e(TAG, "- Cannot show bundle; no price micros for bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_price_micros_null))
                dialogFragment.dismiss()
                return@thread
            }

            Log.i(TAG, "- Showing bundle info for ${product.productSku}")

            // The purchasing helper decides which issues the bundle covers; both the value total
            // and the thumbnails come from this list.
            val issues : List<Issue> = purchaserHelper.getIssuesForBundleOffer(bundle)
            var descriptionArray: Array<String> = emptyArray() // The description's format arguments
            var descriptionId : Int =0 // The actual String ID for the correct description
            val thumbs = ArrayList<String>()
            val bundleName: String
            val currencyCode = product.currencyCode

            // Calculate the 'actual' value of the issues in the bundle
            val actualIssuesAmount = getTotalIssuePrice(issues)

            // Depending on the bundle, we must get the 'savings' value and the issue count value
            when(bundle)
            {
                // The back issues bundle needs an issues-per-year count: the subscription page
                // value, or, when that is missing or 0, the number of non-special issues published
                // in the last year. Subscribers are turned away here, after the count is worked
                // out. With 12 issues a year the arguments are '24', '12', the issue total plus
                // the bundle price, and the bundle price.
                IssueBundle.BIB -> // Back issues bundle
                {
                    bundleName = "Back Issue Bundle"

                    val currentEndTime = System.currentTimeMillis()
                    val calendar = Calendar.getInstance()
                    calendar.setTimeInMillis(currentEndTime)
                    calendar.add(Calendar.YEAR, -1)
                    val yearAgo = calendar.getTimeInMillis() / 1000

                    // Get the year subscription page for the 'issues per year' count
                    val subPage : SubscriptionPage? = DatabaseController(databaseService).getSubscriptionPage()
                    var issuesPerYear :Int = 0

                    if (subPage != null)
                    {
                        issuesPerYear = subPage.issuesPublishedPerYear
                    }

                    // If the working issuesPerYear is 0, it must be set from the past year of issues
                    if (issuesPerYear==0)
                    {
                        issuesPerYear = DatabaseController(databaseService).getIssues(
                            special = false,
                            publishDateLessThan = currentEndTime,
                            publishDateGreaterThan = yearAgo
                        ).count()

                    }

                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))
                    // Check if currently subscribed, should not show bundle with no 'savings'
                    if (isActivelySubscribed)
                    {
                        // Show Banner notification with current subscription message
                        showSnackbar(getString(R.string.purchasing_bundle_error_already_subscribed))
                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; currently a subscriber")
                        return@thread
                    }

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
                    // Amounts use the default locale's number style with the product's own
                    // currency. currencyCode must be a valid ISO 4217 code, or
                    // Currency.getInstance throws.
                    format.currency = Currency.getInstance(currencyCode)

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issuesPerYear * 2).toString(),   // two years worth of back issues, 24 for example, starts at argument 0
                            (issuesPerYear).toString(),// 12 back issues included
                            format.format(actualIssuesAmount.add(theBundlePriceAmount)),        // the cover price, starts at argument 2
                            format.format(theBundlePriceAmount)         // the bundle price starts at argument 3
                    )
                    // And the description ID is obtained
                    descriptionId=R.string.annual_bundle_text


                }
                // A zero total means no issue had a price, and savings cannot be divided by zero,
                // so the bundle is refused first. Savings are a whole percentage rounded toward
                // zero: a total of 30.00 and a bundle of 19.99 give 10.01 / 30.00 = 0.3336, cut to
                // 0.33, then 33. A bundle that costs more than its issues gives a negative value
                // and is refused.
                IssueBundle.CYC -> // Complete your collection
                {
                    bundleName = "Complete Your Collection"
                    if (actualIssuesAmount == BigDecimal.ZERO)
                    {
                        Log.e(TAG, "- Cannot show bundle; total price of issues comes to zero")
                        showSnackbar(getString(R.string.purchasing_bundle_error_price_zero))
                        dialogFragment.dismiss()
                        return@thread
                    }

                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
                    format.currency = Currency.getInstance(currencyCode)

                    // Calculate the number the savings and clean it up
                    val savings = actualIssuesAmount.subtract(theBundlePriceAmount).divide(actualIssuesAmount,2,RoundingMode.DOWN).setScale(2).multiply(BigDecimal(100)).setScale(0)

                    // ensures savings are positive
                    if (savings.toDouble() < 0)
                    {
                        showSnackbar(getString(R.string.purchasing_bundle_error_negative_value))

                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; savings is negative")
                        return@thread
                    }

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issues.size).toString(),    // %1 - for issue count (18 etc.)
                            savings.toString(),          // %2 - for savings
                            format.format(actualIssuesAmount),       // %3 - Actual value
                            format.format(theBundlePriceAmount)  // %4 - bundle price
                    )

                    // And the description ID is obtained
                    descriptionId=R.string.complete_your_collection_text

                }
                // Same zero check, savings formula and refusal rules as the collection bundle,
                // with the special editions text.
                IssueBundle.CYSE -> // Complete your Special Edition
                {
                    bundleName = "Complete Your Special Editions"
                    if (actualIssuesAmount == BigDecimal.ZERO)
                    {
                        Log.e(TAG, "- Cannot show bundle; total price of issues comes to zero")
                        showSnackbar(getString(R.string.purchasing_bundle_error_price_zero))
                        dialogFragment.dismiss()
                        return@thread
                    }
                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
                    format.currency = Currency.getInstance(currencyCode)

                    // Calculate the number the savings and clean it up
                    val savings = actualIssuesAmount.subtract(theBundlePriceAmount).divide(actualIssuesAmount,2,RoundingMode.DOWN).setScale(2).multiply(BigDecimal(100)).setScale(0)

                    // ensures savings are positive
                    if (savings.toDouble() < 0)
                    {
                        showSnackbar(getString(R.string.purchasing_bundle_error_negative_value))
                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; savings is negative")
                        return@thread
                    }

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issues.size).toString(),    // %1 - for issue count (18 etc.)
                            savings.toString(),          // %2 - for savings
                            format.format(actualIssuesAmount),       // %3 - Actual value
                            format.format(theBundlePriceAmount)  // %4 - bundle price
                    )

                    // And the description ID is obtained
                    descriptionId=R.string.complete_your_specials_text
                }
                else -> bundleName = ""
            }

            // Get the thumbnails of the bundle issues, if there are not enough, add the latest issue thumb

            for (issue in issues)
            {
                // At most five thumbnails are taken, and issues with no cached thumbnail are
                // skipped.
                if(thumbs.size < 5) {
                    // Get each covers thumbnail from the database
                    val issueContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(issue.id)

                    val cachedCoverURL: String? = issueContentObject?.thumbnail
                    if (cachedCoverURL != null && cachedCoverURL.isNotEmpty()) {
                        thumbs.add(cachedCoverURL)
                    }
                }
            }
            // With no bundle thumbnails, the first free issue sorted by publish date supplies one,
            // if it has a thumbnail.
            if (thumbs.size == 0 ){ // If there are no local thumbnails get the 1st thumb from latest issue
                val latestIssue : Issue? = DatabaseController(databaseService).getIssues(free=true, sortField="publishDate").firstOrNull()

                if (latestIssue != null){
                    val issueContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(latestIssue.id)

                    val cachedCoverURL: String? = issueContentObject?.thumbnail
                    if (cachedCoverURL != null){
                        thumbs.add(cachedCoverURL)
                    }
                }
            }
            // One or two thumbnails are padded with two more copies of the first, giving three or
            // four; zero, or three to five, are left as they are.
            if (thumbs.size in 1..2){ // If there are only 1 or 2 local thumbnails add the 1st one twice more
                thumbs.add(thumbs[0])
                thumbs.add(thumbs[0])
            }



            Log.i(TAG, "Showing ${bundle.toString()} bundle. Price: ${product.priceTag}. Issues: ${issues.size}")

            // Everything the bundle screen shows travels as extras: the title, the description
            // string id with its format arguments, the thumbnails, the button text, the SKU and
            // whether the product is a subscription.
            val intent = Intent(applicationContext, BundleActivity::class.java).apply {
                        putExtra("Title",bundleName)
                        putExtra("Stringargs", descriptionArray)
                        putExtra("DescriptionStringId", descriptionId)
                        putExtra("thumbs",thumbs.toTypedArray())
                        putExtra("ButtonText","Buy Now")
                        putExtra("SKU", product.productSku)
                        putExtra("IsSub", product.productType == PurchasableProductType.SUBSCRIPTION)
                    }

            startActivity(intent)

            dialogFragment.dismiss()
        }
    }

    /**
     * Adds up the stored micros price of each bundle issue and converts the total to currency
     * units. Issues with no SKU are skipped, and a SKU with no product or no micros counts as 0.
     * Example: 2,990,000 and 3,490,000 micros give 6,480,000, which is 6.48. Dividing by a power
     * of ten always terminates, so divide without a scale cannot throw here.
     */
    private fun getTotalIssuePrice(issues: List<Issue>): BigDecimal
    {
        var total = BigDecimal.ZERO
        for (issue in issues)
        {
            val productSku = issue.productSku

            if (productSku != null)
            {
                val product : PurchasableProduct? = DatabaseController(databaseService).getProduct(productSku)

                val priceInMicros = product?.priceMicros ?: 0L
                total += BigDecimal.valueOf(priceInMicros)
            }
        }
        return total.divide(BigDecimal(1000000))
    }
}
