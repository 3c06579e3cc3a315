/*
 * Robolectric tests that drive StorefrontActivity through its navigation drawer, options menu,
 * activity results, saved state, new intents and teardown. Each test checks which activity gets
 * started, which dialog shows or which local broadcast goes out. Every test starts its own
 * storefront with startStorefront and acts on it through small helpers: select fires a drawer item
 * and returns what it started for result, opened asserts the target class, and page reads the
 * pager position. Local receivers are dropped before and after each test, so listeners from one
 * test can't catch another test's broadcasts.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.net.*
import android.os.Bundle
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.urbanairship.UAirship
import com.urbanairship.richpush.RichPushInbox
import com.urbanairship.richpush.RichPushMessage
import java.io.File
import java.security.Permission
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import uk.co.dorvifen.fabricmobile.devapp.services.database.*
import uk.co.dorvifen.fabricmobile.devapp.storefront.*
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.*

@RunWith(RobolectricTestRunner::class)
class DrawerMenuLifecycleTest {
    // Used to inspect and drop the database the activity works on: owned flags after tom_mode, and
    // dropping it to bring back the verifying dialog.
    private val db = DatabaseController(RealmDatabaseService())

    // Runs both before and after each test, so receivers left by an earlier test or by this test's
    // own activity are gone before anything is asserted.
    @Before
    @After
    fun clearReceivers() = dropStaleLocalReceivers()

    // Consumes the next activity started for result and returns null if there is none, so each
    // call moves on to the following start.
    private fun next(a: Activity) = shadowOf(a).nextStartedActivityForResult

    // Calls the activity's drawer handler directly with the real item from nav_view, as a tap
    // would, then returns what it started. Items that only show a popup return null. The library
    // test passes id 0 and expects an item with that id in the menu.
    private fun select(a: StorefrontActivity, id: Int): ShadowActivity.IntentForResult? {
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        return next(a)
    }

    // The !! fails the test when nothing was started. Otherwise it checks the component class and
    // returns the result, so request code and extras can be checked further.
    private fun opened(r: ShadowActivity.IntentForResult?, type: Class<*>) = r!!.also { assertEquals(type.name, it.intent.component?.className) }

    private fun page(a: Activity) = a.findViewById<ViewPager>(R.id.storefront_view_pager).currentItem

    // Title of the most recently shown AlertDialog, used to tell the not-allowed popup from the
    // verifying one.
    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun send(i: Intent) {
        // LocalBroadcastManager delivers on the main looper, so the idleUntil call that follows
        // lets the receivers run before the caller asserts.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i)
        idleUntil { true }
    }

    // Each drawer item opens its screen; offline, the network ones show the popup
    @Test
    fun drawerItemsOpenTheirScreens() {
        val a = startStorefront().get()
        // The inbox item starts nothing for result. Instead the shared inbox's request count must
        // rise by exactly one, so the count is read before the click.
        val inbox = UAirship.shared().inbox
        val asked = inbox.inboxActivityRequests
        assertNull(select(a, R.id.drawer_inbox))
        assertEquals(asked + 1, inbox.inboxActivityRequests)
        // The request codes are asserted because results come back keyed by them in
        // onActivityResult.
        assertEquals(1001, opened(select(a, R.id.drawer_downloaded_issues), DownloadedIssuesActivity::class.java).requestCode)
        assertEquals(1000, opened(select(a, R.id.drawer_manage_account), ManageAccountActivity::class.java).requestCode)
        opened(select(a, R.id.drawer_promotions), DataCaptureActivity::class.java)
        // Each web item opens SimpleWebViewActivity with its url extra. Only the support item sets
        // clearCookie to true, which the comparison with id == drawer_support checks for all
        // three.
        mapOf(R.id.drawer_privacy_policy to a.getString(R.string.privacy_policy_url),
            R.id.drawer_terms to a.getString(R.string.terms_and_conditions_url),
            R.id.drawer_support to "https://www.surveymonkey.co.uk/r/IMAndroidApps?app=com.magazinecloner.yourhome").forEach { (id, url) ->
            val web = opened(select(a, id), SimpleWebViewActivity::class.java).intent
            assertEquals(url, web.getStringExtra("url"))
            assertEquals(id == R.id.drawer_support, web.getBooleanExtra("clearCookie", false))
        }
        // Reports a disconnected Wi-Fi network as the active one, so the activity's connectivity
        // check fails for the items below.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // These five items must start nothing offline and must each show a dialog whose message is
        // the no-internet reason.
        for (id in listOf(R.id.drawer_manage_account, R.id.drawer_promotions, R.id.drawer_privacy_policy, R.id.drawer_support, R.id.drawer_terms)) {
            assertNull(select(a, id))
            assertEquals(a.getString(R.string.no_internet_connection_screen_reason), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        }
        // Exactly five dialogs in total: one per refused item, so none appeared during the online
        // part above.
        assertEquals(5, ShadowDialog.getShownDialogs().size)
    }

    // The library screen: content, verifying dialog or subscribe popup
    @Test
    fun libraryItemFollowsTheSubscription() {
        // Seeds database.json in filesDir with a flexId before start. With it the library item
        // shows the not-allowed popup, not the verifying one seen after the database is dropped.
        File(appContext.filesDir, "database.json").writeText("{\"flexId\":\"F1\"}")
        val a = startStorefront().get()
        assertNull(select(a, 0))
        assertEquals(a.getString(R.string.subscriber_only_content_not_allowed_popup_title), dialogTitle())
        // Pressing the popup's positive button must move the pager to page 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertEquals(2, page(a))
        // Once a subscriptionModified broadcast marks an active subscriber, the same item launches
        // SubscriberOnlyContentActivity, whose dynamicJson includes the library section.
        send(Intent("subscriptionModified").putExtra("isActiveSubscriber", true))
        val content = opened(select(a, 0), SubscriberOnlyContentActivity::class.java).intent
        assertTrue(content.getStringExtra("dynamicJson")!!.contains("Subscriber library"))
        // Dropping the database and reloading the feed brings the library item back to the
        // verifying dialog.
        db.dropDatabase(appContext)
        loadFeed()
        assertNull(select(a, 0))
        assertEquals(a.getString(R.string.subscriber_only_content_verifying_title), dialogTitle())
    }

    // The debug menu items, dump with its permission flow, drop
    @Test
    fun debugMenuItemsRunTheirCommands() {
        val a = startStorefront().get()
        val s = shadowOf(a)
        // Recording starts before any menu click, so no broadcast is missed.
        val got = Broadcasts("finishedRefreshingNoChanges", "subscriptionModified", "invalidateLatestIssueOnCurrentScreen")
        s.clickMenuItem(R.id.storefront_menu_refresh)
        // Refresh finishes asynchronously, so the test waits for the no-changes broadcast rather
        // than checking at once.
        assertTrue(idleUntil { "finishedRefreshingNoChanges" in got.actions() })
        s.clickMenuItem(R.id.storefront_menu_restore_purchases)
        s.clickMenuItem(R.id.storefront_menu_invalidate_latest_issue)
        assertTrue(idleUntil { got.actions().containsAll(listOf("subscriptionModified", "invalidateLatestIssueOnCurrentScreen")) })
        s.clickMenuItem(R.id.storefront_menu_test_notification)
        // single() fails unless exactly one notification was posted, and that one must be on the
        // misc channel.
        assertEquals("misc", shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single().channelId)
        // The crash item must throw out of the click itself.
        assertThrows(RuntimeException::class.java) { s.clickMenuItem(R.id.storefront_menu_crash) }
        s.clickMenuItem(R.id.storefront_menu_tom_mode)
        assertTrue(db.getIssues().all { it.owned })
        s.clickMenuItem(R.id.storefront_menu_toggle_subscription_status)
        idleUntil { true }
        // After the subscription status is toggled, the tab layout holds three tabs.
        assertEquals(3, a.findViewById<TabLayout>(R.id.storefront_tab_layout).tabCount)
        val dump = File(a.getExternalFilesDir(null), "database.json")
        val write = arrayOf(WRITE_EXTERNAL_STORAGE)
        // Dump first requests the storage permission with code 9001. The result is then fed back
        // by hand: first denied, which must give the toast, then granted with the permission
        // really granted on the shadow application, after which the file exists in the external
        // files dir.
        s.clickMenuItem(R.id.storefront_menu_dump_database)
        assertEquals(9001, s.lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(9001, write, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Properly blocked", ShadowToast.getTextOfLatestToast())
        shadowOf(a.application).grantPermissions(*write)
        a.onRequestPermissionsResult(9001, write, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(dump.exists())
        // Dropping the database ends in System.exit. A manager whose checkExit throws turns that
        // into a SecurityException the test can catch. checkPermission allows everything else,
        // including putting the previous manager back in finally, even when the assertion fails.
        val exit = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException()
        })
        try {
            assertThrows(SecurityException::class.java) { s.clickMenuItem(R.id.storefront_menu_drop_database) }
        } finally {
            System.setSecurityManager(exit)
        }
        // The database file in filesDir must be gone after the drop.
        assertFalse(File(a.filesDir, "database.json").exists())
    }

    // onActivityResult routes by request and result code
    @Test
    fun activityResultsRouteByRequestCode() {
        val a = startStorefront().get()
        val s = shadowOf(a)
        val got = Broadcasts("showSnackbar", "subscriptionModified")
        // The manage-account intent is reused so that receiveResult routes by its request code.
        // The extraData value then picks the branch.
        val account = select(a, R.id.drawer_manage_account)!!.intent
        // With extraData 1000, a showSnackbar broadcast carries the no-account message. With 1001
        // below, subscriptionModified is sent instead.
        s.receiveResult(account, Activity.RESULT_OK, Intent().putExtra("extraData", 1000))
        assertTrue(idleUntil { got.received.isNotEmpty() })
        assertEquals("No subscriber account is signed in", got.received.single().getStringExtra("genericSnackbarMessage"))
        s.receiveResult(account, Activity.RESULT_OK, Intent().putExtra("extraData", 1001))
        assertTrue(idleUntil { "subscriptionModified" in got.actions() })
        // A coverTap for issue 1003 starts an activity for result. Its intent is reused to return
        // result codes 10001 and 10002 with no data.
        send(Intent("coverTap").putExtra("issueId", "1003"))
        val seeInside = next(a).intent
        // Result 10001 switches the pager to page 2. Result 10002 starts BundleActivity for the
        // all-back-issues SKU, possibly later, so the test polls with peek, which doesn't consume.
        s.receiveResult(seeInside, 10001, null)
        idleUntil { true }
        assertEquals(2, page(a))
        s.receiveResult(seeInside, 10002, null)
        assertTrue(idleUntil { s.peekNextStartedActivityForResult() != null })
        assertEquals("devapp.bundle.allbackissues", opened(next(a), BundleActivity::class.java).intent.getStringExtra("SKU"))
    }

    // Saved state (price flags, processed link) and onNewIntent
    @Test
    fun savedStateAndNewIntents() {
        // The showDatacapture launch action opens DataCaptureActivity on the first start.
        val launch = Intent(appContext, StorefrontActivity::class.java).setAction("showDatacapture")
        val c = startStorefront(launch)
        opened(next(c.get()), DataCaptureActivity::class.java)
        val state = Bundle()
        // Full teardown writes the saved state into the bundle. Recreating with the same launch
        // intent and that bundle must not open DataCaptureActivity a second time.
        c.pause().saveInstanceState(state).stop().destroy()
        val a = Robolectric.buildActivity(StorefrontActivity::class.java, launch).create(state).get()
        assertNull(next(a))
        // A purchaseSubscription intent on the recreated activity. After pending fragment
        // transactions run, no fragment tagged fragname may exist.
        a.handleIntent(Intent("purchaseSubscription").putExtra("sku", "devapp.subscription.annual"))
        a.supportFragmentManager.executePendingTransactions()
        assertNull(a.supportFragmentManager.findFragmentByTag("fragname"))
        // A separate, fully set-up activity for onNewIntent. The More tab intent must select page
        // 3.
        val r = Robolectric.buildActivity(StorefrontActivity::class.java).setup()
        r.newIntent(tabIntent("More"))
        idleUntil { true }
        assertEquals(3, page(r.get()))
        val passed = Broadcasts("broadcastFilterChangeTab")
        // A broadcastFilterChangeTab new intent must come back out as exactly one local broadcast
        // with that action.
        r.newIntent(Intent("broadcastFilterChangeTab"))
        assertTrue(idleUntil { passed.received.size == 1 })
    }

    // Inbox and resume set the unread badge; onDestroy unregisters, the inbox listener too
    @Test
    fun resumeUpdatesTheBadgeAndDestroyUnregisters() {
        val c = startStorefront()
        val a = c.get()
        // The inbox item's action view is the badge TextView.
        val badge = a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_inbox).actionView as TextView
        val m = RichPushMessage("test-message")
        UAirship.shared().inbox.addMessage(m)
        // The message is marked read after it is added. The badge still reads 1 until the
        // pause/resume cycle, which brings it to empty.
        m.isRead = true
        idleUntil { true }
        assertEquals("1", badge.text.toString())
        c.pause().resume()
        idleUntil { true }
        assertEquals("", badge.text.toString())
        // After destroy, a showDatacapture broadcast starts nothing, and no DOWNLOAD_COMPLETE
        // receiver stays registered.
        c.pause().stop().destroy()
        send(Intent("showDatacapture"))
        assertNull(next(a))
        assertTrue(shadowOf(a.application).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
        // The inbox's private listeners list is read by reflection to show the activity removed
        // itself.
        val listeners = RichPushInbox::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(UAirship.shared().inbox) as List<*>
        assertFalse(a in listeners)
    }
}
