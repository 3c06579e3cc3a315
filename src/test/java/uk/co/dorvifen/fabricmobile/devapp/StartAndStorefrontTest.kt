/*
 * Drives the app's start-up path under Robolectric. SplashActivity is launched, left to read the
 * feed from FeedServer into the Realm database, and checked for the screen it starts next.
 * StorefrontActivity is then built over that database, and its tabs, drawer items, footer banner
 * and pull-to-refresh are checked. Every test reads the same database through DatabaseController,
 * so a test that needs data first calls loadFeed or startStorefront. Tests that stop FeedServer
 * restart it in a finally block, because the one server is shared by the whole run.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/**
 * Builds a switchTab intent for StorefrontActivity whose tabTitle extra names the tab to open.
 * This is the same shape the deep-link mapping produces for a tab link.
 */
internal fun tabIntent(title: String) = Intent(appContext, StorefrontActivity::class.java).setAction("switchTab").putExtra("tabTitle", title)

@RunWith(RobolectricTestRunner::class)
class StartAndStorefrontTest {
    // Reads the same Realm database that the activities write, so the assertions see what the feed
    // stored.
    private val db = DatabaseController(RealmDatabaseService())

    // Runs both before and after each test. Resetting the LocalBroadcastManager singleton cuts off
    // receivers left by activities that earlier tests never destroyed, so those activities cannot
    // react to this test's broadcasts.
    @Before
    @After
    fun clearReceivers() = dropStaleLocalReceivers()

    // Starts the splash with an optional link as its data and pumps the main looper until it
    // starts another screen. It then checks that the splash finishes itself and returns the intent
    // it started. A null link leaves the data unset. A splash that never moves on fails the first
    // assert after 30 s instead of hanging.
    private fun splash(link: String? = null): Intent {
        val i = Intent(appContext, SplashActivity::class.java).setData(link?.let(Uri::parse))
        val s = Robolectric.buildActivity(SplashActivity::class.java, i).setup().get()
        // The peek leaves the intent queued, so nextStartedActivity below can still take it.
        assertTrue(idleUntil { shadowOf(s).peekNextStartedActivity() != null })
        assertTrue(s.isFinishing)
        return shadowOf(s).nextStartedActivity
    }

    // Returns the tab titles in order, for example Home, Library, Subscribe, More for the full
    // feed.
    private fun tabs(a: StorefrontActivity) = a.findViewById<TabLayout>(R.id.storefront_tab_layout)
        .let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    private fun item(a: StorefrontActivity, id: Int) = a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)

    // The splash reads the feed into the database, then opens the storefront
    @Test
    fun splashOpensTheStorefrontOnceTheFeedIsIn() {
        FeedServer.start()
        // With no link, the splash must go straight to the storefront, and only after the feed's
        // four tabs are stored.
        assertEquals(StorefrontActivity::class.java.name, splash().component?.className)
        assertEquals(4, db.getStorefrontTabs().size)
    }

    // A link is replayed through UriIntentMapper; NoConnection still goes on
    @Test
    fun splashReplaysItsLinkAndGoesOnWithoutTheFeed() {
        FeedServer.start()
        val link = "commagazinecloneryourhome://goto/marketing/more"
        val started = splash(link)
        // The expected intent comes from mapping the same link directly. filterEquals ignores
        // extras, so the tabTitle extra is checked on its own on the next line.
        val expected = UriIntentMapper(appContext, IntentHelper()).createIntentFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))!!
        assertTrue(expected.filterEquals(started))
        assertEquals("More", started.getStringExtra("tabTitle"))
        // With the server down, the feed read fails, yet the splash must still open the
        // storefront.
        FeedServer.stop()
        try {
            assertEquals(StorefrontActivity::class.java.name, splash().component?.className)
        } finally {
            FeedServer.start()
        }
    }

    // Tabs, drawer, footer from the database; launch intent handled
    @Test
    fun storefrontShowsTheDatabase() {
        val a = startStorefront(tabIntent("More")).get()
        assertEquals(listOf("Home", "Library", "Subscribe", "More"), tabs(a))
        val pager = a.findViewById<ViewPager>(R.id.storefront_view_pager)
        // The launch intent's tabTitle "More" moves the pager to index 3, the fourth tab.
        assertEquals(3, pager.currentItem)
        assertEquals("Version 6.2.9 Build 14050", item(a, R.id.drawer_version).title.toString())
        // The drawer item with id 0 is expected to be the Library entry.
        assertEquals("Library", item(a, 0).title.toString())
        val banner = a.findViewById<ImageView>(R.id.bottom_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        // The receiver is registered before the click so that the footerTap broadcast is caught.
        val taps = Broadcasts("footerTap")
        banner.performClick()
        assertTrue(idleUntil { taps.received.isNotEmpty() })
        val tap = taps.received.single()
        assertEquals(setOf("mediaAction", "mediaLink", "mediaAdaptDeepLink"), tap.extras!!.keySet())
        // The broadcast's action and link must match one footer item stored from the feed.
        assertTrue(db.footerItems.any { it.action == tap.getStringExtra("mediaAction") && it.link == tap.getStringExtra("mediaLink") })
    }

    // No Subscribe tab for subscribers; items hidden by settings
    @Test
    fun subscriberAndSettingsTrimTheStorefront() {
        loadFeed()
        // The feed is loaded before these preferences are set, and the activity is created only
        // afterwards, so it reads them while building.
        db.setBooleanPreference("lastSubscriptionStatus", true)
        db.setBooleanPreference("disable_data_capture", true)
        val a = Robolectric.buildActivity(StorefrontActivity::class.java).create().get()
        // With lastSubscriptionStatus true, Subscribe drops out, leaving three tabs.
        assertEquals(listOf("Home", "Library", "More"), tabs(a))
        assertFalse(item(a, R.id.drawer_promotions).isVisible)
        assertTrue(item(a, R.id.drawer_support).isVisible)
        // Only a newly created activity is checked after the setting changes. The support item is
        // hidden when the activity is built, not updated later.
        Settings.System.putString(appContext.contentResolver, "firebase.test.lab", "true")
        assertFalse(item(Robolectric.buildActivity(StorefrontActivity::class.java).create().get(), R.id.drawer_support).isVisible)
    }

    // Pull to refresh re-reads feed and purchases, and shows a changed feed's tabs; NoConnection popup
    @Test
    fun pullToRefreshRereadsTheFeedOrShowsThePopup() {
        loadFeed()
        // Replaces the stored feed with a single tab while keeping the products. The refresh below
        // then finds a changed feed and must rebuild the tabs.
        db.storeFeed(listOf(StorefrontTab("Back issues")), emptyList(), emptyList(), db.getProducts(), emptyList(), emptyList(), null)
        val a = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()
        assertEquals(listOf("Back issues"), tabs(a))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.sl_swipe)
        // SwipeRefreshLayout has no getter for its listener, so the private field is read to call
        // onRefresh as a pull would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        val got = Broadcasts("finishedRefreshing", "finishedRefreshingNoChanges", "NoConnection", "subscriptionModified", "onFeedRefresh", "refreshWebViews")
        // The flag is set first, so the assertFalse below shows that the activity cleared it.
        swipe.isRefreshing = true
        refresh.onRefresh()
        assertTrue(idleUntil { "onFeedRefresh" in got.actions() })
        assertTrue(got.actions().containsAll(listOf("finishedRefreshing", "subscriptionModified")))
        assertEquals(listOf("Home", "Library", "Subscribe", "More"), tabs(a))
        assertEquals(4, a.findViewById<ViewPager>(R.id.storefront_view_pager).adapter!!.count)
        assertFalse(swipe.isRefreshing)
        // A second read of the same feed must report no changes and only ask the web views to
        // reload.
        refresh.onRefresh()
        assertTrue(idleUntil { "refreshWebViews" in got.actions() })
        assertTrue("finishedRefreshingNoChanges" in got.actions())
        FeedServer.stop()
        try {
            swipe.isRefreshing = true
            refresh.onRefresh()
            assertTrue(idleUntil { "NoConnection" in got.actions() })
        } finally {
            FeedServer.start()
        }
        // The NoConnection answer must leave this popup showing and the spinner stopped.
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertTrue(popup.findViewById<TextView>(android.R.id.message).text.startsWith("To pull down the latest issues"))
        assertFalse(swipe.isRefreshing)
    }
}
