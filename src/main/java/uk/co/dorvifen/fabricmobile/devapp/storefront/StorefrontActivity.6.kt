package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.urbanairship.richpush.RichPushInbox
import java.util.Locale
import java.util.Timer
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.PurchasingAndSubscriptionsHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.adapters.StorefrontPagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomSwipeLayout
import uk.co.dorvifen.fabricmobile.devapp.storefront.customviews.CustomViewPager

class StorefrontActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    companion object {
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Appends the platform parameter to the "more from us" URL.
         */
        fun mutateMoreFromUsUrl(url: String): String {
            // A URL that already has a query string gets "&platform=android", otherwise
            // "?platform=android", so "a/b?x=1" becomes "a/b?x=1&platform=android" and "a/b"
            // becomes "a/b?platform=android".
            return if (url.contains("?")) "$url&platform=android" else "$url?platform=android"
        }
    }

    private var activeBackButtonCallback: OnBackPressedCallback? = null

    /** TABS **/
    private lateinit var purchaserHelper: PurchasingAndSubscriptionsHelper
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    lateinit var tabsList: List<StorefrontTab>
    private var historicTabIndex = -1

    /** PURCHASES AND SUBSCRIPTIONS **/
    internal var isActivelySubscribed = false

    /** FEED **/
    private val feedManager = FeedManager()

    /** CAROUSEL **/
    var carouselTimer: Timer? = null


    /**
     * Callback from the feed reader having finished.
     */
    private fun onFinishReadingFeed(changesWereFound: Boolean) {
        Log.d(TAG, "Finished reading feed")
        refreshTabList(changesWereFound)

        // Tell listeners either that the feed changed or that the web views should refresh
        if (changesWereFound) {
            // Exactly one of the two broadcasts is sent each time a feed read finishes.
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
        // The refresh spinner is stopped when a read succeeds and also when it fails.
        swipeRefreshLayout.isRefreshing = false
    }

    private fun onRefreshFailure() {
        // Probably lost internet connection
        val swipeRefreshLayout: CustomSwipeLayout = findViewById(R.id.sl_swipe)
        swipeRefreshLayout.isRefreshing = false

        showPopup("No Internet Connection",
            "To pull down the latest issues and offers, please make sure you have an internet connection.",
            "OK"
        )
    }

    private fun refreshTabList(forceRefresh: Boolean = false) {
        // The tab index is read before the tabs are rebuilt so that goToTab can restore it once
        // the list has changed.
        val currentTab = historicTabIndex

        Log.i(TAG, "Refreshing tab list...")

        val storefrontTabLayout: TabLayout = findViewById(R.id.storefront_tab_layout)
        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)

        // A forced refresh skips the comparison and always rebuilds the tabs and the adapter data.
        var haveTabsChanged = forceRefresh
        // Check if tabs are the same as what's in the database
        if (!haveTabsChanged && storefrontTabLayout.tabCount != tabsList.count()) {
            // Tab counts are different. Definitely re-do
            haveTabsChanged = true
        } else if (!haveTabsChanged) {
            // This loop is only reached when the tab count equals tabsList.count(), so tabsList[i]
            // stays in range.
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
        setHistoricTab(newTab)

        val storefrontViewPager: CustomViewPager = findViewById(R.id.storefront_view_pager)

        // Make sure we don't try to go to a tab we can't see yet
        if (storefrontViewPager.childCount == 0) {
            Log.e(TAG, "Tabs list size is zero. Changing historic tab")
        } else {
            Log.d(TAG, "Going to tab $newTab (there are " +
                    "${storefrontViewPager.childCount} tabs right now...)")
            // The index is clamped into the pages that exist: 5 with 3 pages becomes 2, and -1
            // becomes 0.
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
        activeBackButtonCallback?.let {backCallback ->
            if (backCallback.isEnabled) {
                Log.i(TAG, "Removed back button callback")
                // The callback is disabled rather than unregistered, so calling this again only
                // logs a message.
                backCallback.isEnabled = false
            } else {
                Log.i(TAG, "Back button callback already disabled")
            }
        }
    }

    private fun setupTabs() {
        Log.v(TAG, "Setting up tabs...")
        // List of all tabs we have
        tabsList = DatabaseController(databaseService).getStorefrontTabs()

        if (isActivelySubscribed) {
            // Subscribed users do not get the tab titled "subscribe", whatever its letter case.
            tabsList = tabsList.filter {
                (it.title as String).lowercase(Locale.getDefault()) != "subscribe"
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

        // The starting value of -1 is raised to 0, so a first launch starts on the first tab.
        val startingTab = historicTabIndex.coerceIn(0, tabsList.size)
        setHistoricTab(startingTab)

        // SWIPE (pull) TO REFRESH
        val refreshContainerLayout: CustomSwipeLayout =
            findViewById(com.magazinecloner.yourhome.R.id.sl_swipe)
        refreshContainerLayout.setOnRefreshListener {
            Log.d(TAG, "Refreshing from swipe...")
            // Check pending feed updates etc.
            feedManager.readFeeds(this@StorefrontActivity.applicationContext, true)
            // A pull to refresh reloads both the feeds and the purchase state.
            purchaserHelper.updatePurchasesAndSubscriptions()
        }

        var moreFromUsUrl = getString(R.string.more_from_us_url)
        moreFromUsUrl = mutateMoreFromUsUrl(moreFromUsUrl)

        storefrontViewPager.adapter = StorefrontPagerAdapter(
            supportFragmentManager, tabsList, moreFromUsUrl)
        // Keep every tab's page alive
        storefrontViewPager.offscreenPageLimit = tabsList.size
        storefrontViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Only allow pull to refresh while the pager is not being dragged
                refreshContainerLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // This keeps the tab strip in step when the user swipes between pages. The tab
                // listener then sets the same page again, which has no further effect.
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

                // This lookup relies on the tabs having been added in tabsList order, so a tab's
                // position is also its index in tabsList.
                if (tabsList[tab.position].displayType == StorefrontTabDisplayType.COVERGRID) {
                    // If we're on a covergrid, start the timer for updating the images
                    setupCarouselTimer(20_000, 10_000)
                } else {
                    // Leaving a cover grid stops the carousel timer. The timer is only started
                    // again when another cover grid tab is selected.
                    carouselTimer?.cancel()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                Log.d(TAG, "You're already here...")
            }
        })

        // This is posted so that it runs after the tab layout has been laid out. Moving to a tab
        // before then would find no pages.
        storefrontTabLayout.post {
            // Go back to the last tab once the tab layout has been laid out
            if (historicTabIndex >= 0) {
                goToTab(historicTabIndex)
            }
        }
        setupFooter(isActivelySubscribed)
    }
    // endregion

}
