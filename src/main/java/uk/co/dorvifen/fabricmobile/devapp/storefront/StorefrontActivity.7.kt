package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import kotlin.system.exitProcess
import org.json.JSONException
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.FlexHelper
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.DownloadedIssuesActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.SubscriberOnlyContentActivity

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    RichPushInbox.Listener {

    companion object {
        val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Appends the platform query parameter, using "&" if the URL already has a query and "?"
         * otherwise. For example, "page?id=3" becomes "page?id=3&platform=android" and "page"
         * becomes "page?platform=android".
         */
        fun mutateMoreFromUsUrl(url: String) : String {
            return if (url.contains("?")) {
                "$url&platform=android"
            } else {
                "$url?platform=android"
            }
        }
    }

    private var footerLink: String? = null
    private var disableFooter = false
    var isActivelySubscribed: Boolean = false

    lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper

    lateinit var tabsList: List<StorefrontTab>

    private var historicTabIndex = -1

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()


    private fun setupFooter(subStatus: Boolean) {
        // Subscribers never see the "subscribePage" footer item.
        var footerItems = if (subStatus) {
            DatabaseController(databaseService).footerItems.filter { it.action != "subscribePage" }
        } else {
            DatabaseController(databaseService).footerItems
        }

        // With no items the banner is hidden and disableFooter is set; later calls can turn it
        // back on when items exist.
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

        // Large and xlarge screens prefer filePath whatever the orientation, and fall back to
        // filePathMobile only when filePath is empty.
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
            val isPortoraitMode = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // isInMultiWindowMode only exists from API 24, so older devices count as never being
            // in multi-window mode.
            val isInMultiMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInMultiWindowMode else false


            // Portrait or split-screen layouts are narrow, so the mobile image is preferred, with
            // filePath as the fallback.
            if (isPortoraitMode || isInMultiMode) {
                if (singleItem.filePathMobile.isNotEmpty()) {
                    singleItem.filePathMobile
                } else {
                    singleItem.filePath
                }
            } else {
                // Full-screen landscape on a phone prefers the wide image, with the mobile image
                // as the fallback.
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
                // Receivers match on the "footerTap" action and these three extra keys, so
                // renaming any of them breaks the tap handling.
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

            // The tab title comes from the pager's current item, which must be a valid index into
            // tabsList or the lookup throws before the impression is logged.
            FabricEventLogger.getInstance(applicationContext).logAction("Component - Bottom banner",
                    "Banner viewed", footerLink, properties)
        }
    }


    /**
     * Sets the index of the 'Historic' tab, clamped between 0 and the number of tabs.
     */
    internal fun setHistoricTab(index: Int) {
        // Clamps the index to 0..tabsList.size. The upper bound is the size itself, so with 5
        // tabs, 9 becomes 5 and -3 becomes 0. tabsList must already be initialised or this throws.
        historicTabIndex = index.coerceAtLeast(0)
        historicTabIndex = historicTabIndex.coerceAtMost(tabsList.size)
        Log.d(TAG, "Changing historic tab to $historicTabIndex")
    }

    /**
     * isActivelySubscribed is never assigned here, so two calls in a row store and broadcast the
     * same negated value.
     */
    private fun toggleSubsStatus() {
        val intent = Intent("subscriptionModified")

        // Store the toggled subscription status locally
        DatabaseController(databaseService).setBooleanPreference("lastSubscriptionStatus",
                !isActivelySubscribed)

        intent.putExtra("isActiveSubscriber", !isActivelySubscribed)
        // Milliseconds since the epoch, sent even when the toggle switches the subscription off.
        intent.putExtra("subscriberSince", System.currentTimeMillis())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun invalidateLatestIssue() {
        val intent = Intent("invalidateLatestIssueOnCurrentScreen")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Marks every issue owned, one update per issue, then sends a single "issueModified" broadcast
     * after the loop so listeners refresh once.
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
     * Mirror of tomMode: clears ownership on every issue, then broadcasts once.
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

    private fun testNotification() {
        val builder = when {
            // From API 26 a notification builder needs a channel id, so "misc" is used there.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(this, "misc")
            else -> Notification.Builder(this)
        }

        // setColor only exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(resources.getColor(R.color.primaryBrandColor))
        }

        builder.setContentTitle("This is a test notification")
        builder.setContentText("With some test content")

        builder.setSmallIcon(R.drawable.ic_notification)

        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is always 0, so each test notification replaces the previous one.
        notificationManager.notify(0, notification)
    }

    private fun crash() {
        // Throws on purpose to exercise crash reporting.
        Crashlytics.getInstance().crash()
    }

    @Throws(JSONException::class)
    private fun openDynamicScreen(menuItem: MenuItem) {
        // The screen is found by the menu item's title text, so the title must match the stored
        // screen exactly. No match means nothing happens.
        val thisDynamicScreen = DatabaseController(databaseService).getDynamicScreenForMenuTitle(menuItem.title.toString())

        thisDynamicScreen?.let {
            when (it.id) {
                "library" -> openSubsOnlyScreen(thisDynamicScreen)
                else -> showSnackbar("We don't currently support opening '${it.id}' from the menu screen")
            }
        }
    }

    private fun openDynamicScreen(screenId: String) {
        val allDynamicScreens = DatabaseController(databaseService).dynamicScreens
        // With no screens stored, this logs and returns. An unknown id below is ignored without
        // any message.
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

    private fun openDynamicScreen(intent: Intent) {
        if (intent.hasExtra("dynamicScreenID")) {
            // A missing or null extra opens nothing.
            intent.getStringExtra("dynamicScreenID")?.let {
                openDynamicScreen(it)
            }
        }
    }

    /**
     * Three outcomes: subscribers with a Flex ID open the content, subscribers without one get a
     * "verifying" dialog, and everyone else is offered the Subscribe tab.
     */
    private fun openSubsOnlyScreen(thisDynamicScreen: DynamicScreen) {
        // We can only show this activity to subscribers
        if (isActivelySubscribed) {
            // But we also cannot show this activity if we don't have a Flex ID yet
            if (FlexHelper().hasFlexId(applicationContext)) {
                val intent = Intent(applicationContext,
                        SubscriberOnlyContentActivity::class.java)
                // The screen JSON is passed as a string, so the receiving activity has to parse it
                // again.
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
                // The tab is chosen by its title text, so the receiver must have a tab titled
                // exactly "Subscribe".
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                dialog.dismiss()
            }
            alertDialogBuilder.setNegativeButton(getString(R.string.subscriber_only_content_not_allowed_popup_negative)) { dialog, _ -> dialog.dismiss() }
            alertDialogBuilder.create().show()
        }
    }

    private fun checkIssuePrices() {
        Log.i(TAG, "Checking missing prices...")

        // isNullOrBlank counts null, empty and whitespace-only tags as missing.
        val noPriceProducts = DatabaseController(databaseService).getProducts()
            .filter { it.priceTag.isNullOrBlank() }

        noPriceProducts.forEach {
            Log.w(TAG, "- ${it.productSku} (${it.productFriendlyName}) is missing a price tag.")
        }

        // Shown even when the count is 0.
        showSnackbar("${noPriceProducts.size} missing prices")
    }

    private fun openDownloadedIssuesScreen() {
        // Open the Downloaded Issues screen (managed from its own class)
        val downloadedIssuesIntent = Intent(this, DownloadedIssuesActivity::class.java)
        // Request codes 1001 here and 1000 below must match what onActivityResult checks.
        startActivityForResult(downloadedIssuesIntent, 1001)
    }

    private fun openManageAccount() {
        // Only the exact resource value "enabled" opens Manage Account. Any other value goes
        // straight to login.
        if (resources.getString(R.string.show_content_without_login) == "enabled") {
            // Open the Manage Account screen (managed from its own class), waiting for its result
            val manageAccountIntent = Intent(this, ManageAccountActivity::class.java)
            startActivityForResult(manageAccountIntent, 1000)
        } else {
            // Just take us to the login activity
            startActivity(Intent(this, LogInActivity::class.java))
        }
    }

    private fun openUrbanAirshipInbox() {
        // Urban Airship Inbox
        FabricEventLogger.getInstance(applicationContext).logScreenView("Urban Airship Inbox")
        UAirship.shared().inbox.startInboxActivity()
    }


    private fun dropDatabase() {
        // Remove all currently open realm connections and delete the file
        val result = DatabaseController(databaseService).dropDatabase(
                applicationContext)

        // Root view for the Snackbar
        val rootView = findViewById<View>(android.R.id.content)

        // Null shouldn't happen. We're on a proper activity by this point
        rootView?.let {
            // exitProcess ends the process immediately, so no further lifecycle callbacks run. If
            // the root view were null, neither the exit nor the snackbar would happen.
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

    private fun requestDatabaseDump() {
        val writePermissionGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // The dump only runs when permission is already granted. After a grant, this method has to
        // be called again.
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


    private fun showBundleSelection() {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Choose bundle to test purchase")

        // The order of this list is the order of the dialog items. The click handler indexes back
        // into it.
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
                // Only a null priceTag is flagged here, unlike checkIssuePrices, which also treats
                // blank tags as missing.
                if (it.priceTag == null) {
                    itemTitle += " (No price)"
                }
            } ?: run {
                itemTitle += " (No product)"
            }

            // Now ship it!
            itemTitle
        }.toTypedArray<CharSequence>()

        // item is the clicked position and maps straight onto allTheBundles.
        builder.setItems(finalBundleStrings) { _, item ->
            val thisBundle = allTheBundles[item]

            // Ask the purchasing helper to make the purchase for us
            this.purchaserHelper.makePurchaseForBundle(thisBundle, 3)
        }

        var alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
}
