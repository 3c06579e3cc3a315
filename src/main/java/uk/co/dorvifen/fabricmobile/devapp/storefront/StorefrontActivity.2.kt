package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {
        val TAG: String = "Fabric." + StorefrontActivity::class.java.simpleName
    }

    lateinit var purchaserHelper : PurchasingAndSubscriptionsHelper

    private val feedManager = FeedManager()

    private var carouselTimer: Timer? = null

    private var subscriptionPricesLoaded: Boolean = false

    private var inAppPurchasePricesLoaded: Boolean = false

    private val intentsToProcessAfterPrices: MutableList<Intent> = mutableListOf()

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    private var ignorePurchasingSnackbars: Boolean = false

    private var currentlyOpenIssueId: String? = null

    private var deepLinkHandled: Boolean = false

    private var mDrawerLayout: DrawerLayout? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Back button callbacks are cleared before any menu action, even for items passed on to
        // super.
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
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://feeds.example/fake-feeds/deeplinktesting.html"))
                startActivity(i)
            }

            R.id.storefront_menu_purchase_bundle -> {
                showBundleSelection()
            }

            R.id.storefront_menu_refresh -> {
                Log.d(TAG, "Refreshing from debug menu...")

                feedManager.readFeeds(this.applicationContext, true)
            }

            R.id.storefront_menu_dump_database -> {
                requestDatabaseDump()
            }

            R.id.storefront_menu_show_third_party_offer -> {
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
        // Every item matched above consumes the event; unknown ids go to super instead.
        return true
    }

    override fun onPause() {
        removeActiveBackButtonCallbacks()

        Log.v(TAG, "Pausing timer")
        super.onPause()
        // The timer is cancelled on pause. onResume makes a new one only if tab 0 is selected.
        carouselTimer?.cancel()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for request code 9001 are handled here. An empty grantResults counts as a
        // denial, and a grant retries the dump.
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

    override fun onResume() {

        Log.v(TAG, "On Resume")
        super.onResume()

        // Purchasing snackbars are allowed again on every resume.
        ignorePurchasingSnackbars = false

        updateNumberOfUnreadMessages()

        FabricEventLogger.getInstance(applicationContext).logScreenView("Storefront")

        val tabLayout = findViewById<TabLayout>(R.id.storefront_tab_layout)

        // Restart our carousel timer (if on carousel tab)
        if (tabLayout.selectedTabPosition == 0) {
            // The first page advance comes 10 s after resume, then one every 10 s.
            setupCarouselTimer(10000, 10000)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        deepLinkHandled = true
        // These keys put the price-loaded flags into the Bundle that is passed back when the
        // activity is recreated.
        savedInstanceState.putBoolean("state-processed", true)
        savedInstanceState.putBoolean("state-has-sub-prices", subscriptionPricesLoaded)
        savedInstanceState.putBoolean("state-has-iap-prices", inAppPurchasePricesLoaded)
    }

    /*

    Warns users on Android 9 (API 28) whose security patch is older than 2019-03 that cover images
    and issue downloads may be affected. The notice is only shown once.

    */

    private fun checkIfUserIsAffectedByCleartextBug() {

        if (Build.VERSION.SDK_INT == 28) {

            val securityUpdatesSeason = Build.VERSION.SECURITY_PATCH

            // Patch date is year-month-day; we want the year and the month
            val dateElements = securityUpdatesSeason.split("-")

            // Patch strings that don't have at least three dash-separated parts are skipped
            // without showing the notice.
            if (dateElements.size < 3) return

            // For example, "2019-02-05" splits into 2019, 02 and 05 and qualifies, while
            // "2019-03-01" does not.
            if (dateElements[0].toInt() < 2019 || (dateElements[0].toInt() == 2019 && dateElements[1].toInt() < 3)) {

                // A null preference counts as not yet notified. The flag is stored right after the
                // dialog is shown, so later calls return here.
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
            // Each action gets its own IntentFilter, all pointing at the same broadcastReceiver,
            // so that one receiver handles every listed action.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver,
                IntentFilter(action)
            )
        }

    }




    fun setupCarouselTimer(initialDelay: Long, repeatDelay: Long) {

        Log.v(
            TAG, "Setting up a new carousel timer with " + initialDelay +
                " initial and " + repeatDelay + " repeat delays"
        )

        // A TimerTask can be scheduled only once, so a new task is built on every call. It runs on
        // the timer's background thread and does nothing but send a local broadcast.
        val timed_task = object : TimerTask() {
            override fun run() {
                LocalBroadcastManager.getInstance(this@StorefrontActivity).sendBroadcast(
                    Intent("carouselNextPage")
                )
            }
        }

        // A cancelled Timer cannot be reused, so a new one is created each time. Cancelling the
        // old one first keeps only one carousel timer running.
        carouselTimer?.cancel()
        carouselTimer = Timer().apply {
            schedule(timed_task, initialDelay, repeatDelay)
        }
    }

    private fun updateNumberOfUnreadMessages() {

        val airship = UAirship.shared()
        val inbox: RichPushInbox = airship.inbox

        // The count is read now, on the calling thread. The posted Runnable uses this captured
        // value when it later updates the view on the UI thread.
        val nMessages = inbox.unreadMessages.size

        Log.i(TAG, "Setting unread to $nMessages")

        findViewById<NavigationView>(R.id.nav_view).post(Runnable {

            val bottomNavigationView = findViewById<NavigationView>(R.id.nav_view)

            val menuItemMessages = bottomNavigationView.menu.findItem(R.id.drawer_inbox)

            if (menuItemMessages != null) {
                // The action view is cast as nullable, so a drawer item without one leaves both
                // the badge and the icon unchanged.
                val textView = (menuItemMessages.actionView) as TextView?

                if (textView != null) {
                    // The badge text and the burger icon are set together so the notification
                    // marker matches the count.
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


    private fun unlockIssue(issueIdentifier: String?) {

        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        // Lower-cases the identifier and pads it with zeros on the left to at least three
        // characters, so "7" becomes "007" and "12" becomes "012", while longer values stay as
        // they are. A null identifier throws here because of !!.
        val issueIdentifier = issueIdentifier!!.toLowerCase(Locale.getDefault()).padStart(3, '0')

        /*
        Find the issue whose product SKU ends with the padded identifier,
        e.g. an identifier of 3 matches a SKU ending in ".003".
         */
        val issueFromDatabase = DatabaseController(RealmDatabaseService()).getIssues().find {
            (it.productSku?:"").endsWith(".$issueIdentifier")
        }

        if (issueFromDatabase == null) {
            Log.e(TAG, "Could not unlock issue; could not match SKU")
            return
        }

        // Returning early for an owned issue skips the database write, the snackbar and the
        // refresh broadcast.
        if (issueFromDatabase.owned) {
            Log.i(TAG, "Already unlocked issue")
            return
        } else {
            issueFromDatabase.owned = true

            DatabaseController(databaseService).updateIssue(issueFromDatabase)

            val issueContentMetadata = DatabaseController(databaseService).getContentObject(issueFromDatabase.id)

            // When content metadata is missing, ownership is still saved, but no snackbar or
            // refresh broadcast is sent.
            if (issueContentMetadata != null) {
                showSnackbar(this.getString(R.string.lma_single_issue_unlocked, issueContentMetadata.title))

                // This reuses the activity's own launch intent, extras included, and changes its
                // action to "onFeedRefresh" before broadcasting it. The action stays changed
                // afterwards.
                this.getIntent().setAction("onFeedRefresh")

                LocalBroadcastManager.getInstance(this).sendBroadcast(this.getIntent())
            }
        }
    }

    internal fun unlockSpecialSubscription(alias: String) {
        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock subscription product; feature not available in this app")
            return
        }

        // The product is found by alias; if none matches, only an error is logged.
        val subsProduct = DatabaseController(RealmDatabaseService()).getProduct(alias = alias)

        if (subsProduct != null) {

            // Offline, only a popup is shown and no purchase is started.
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

    private fun unlockAllIssues() {

        // Unlocking is only available when the app id matches the unlock-enabled app
        if ("com.example.storefront" != "example.unlockapp") {
            Log.e(TAG, "Cannot unlock issue; feature not available in this app")
            return
        }

        // Passing false fetches every issue, so issues that are already owned are written again
        // and counted in the snackbar total.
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
        // The single flag is wrapped in a list so both overloads share one path.
        runOrWaitUntilPricesAreLoaded(listOf(pricesLoaded), intent, whatToRun)
    }

    private fun runOrWaitUntilPricesAreLoaded(pricesLoadedFor: List<Boolean>, intent: Intent, whatToRun: () -> Unit) {

        // all() is true for an empty list, so with no flags the action runs at once. Otherwise the
        // intent is queued, and one entry is added per deferred call, even when it repeats.
        if (pricesLoadedFor.all { it }) {
            whatToRun()
        } else {
            //wait until they have
            showDeepLinkLoadingDialog()

            this.intentsToProcessAfterPrices.add(intent)
        }

    }


    private fun storeHistoricPage(page: Int) {

        // Page indices start at 0. A negative index is rejected before any database access.
        if (page < 0) {
            Log.e(TAG, "Could not store historic page; passed index was $page")
            return
        }

        if (this.currentlyOpenIssueId == null) {
            Log.e(TAG, "Could not store historic page; currently opened issue ID not known")
            return
        }

        // currentlyOpenIssueId was checked for null just above.
        val issue : Issue? = DatabaseController(databaseService).getIssue(this.currentlyOpenIssueId!!)

        if (issue == null) {
            Log.e(TAG, "Could not store historic page; could not get issue object from issue ID of ${this.currentlyOpenIssueId}")
        } else {
            issue.lastOpenedPage = page
            DatabaseController(databaseService).updateIssue(issue)
            Log.i(TAG, "Saved historic page ($page) for issue.")
        }

    }


}
