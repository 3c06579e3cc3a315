/*
 * Robolectric tests for purchasing in StorefrontActivity against AppStore, whose static paid flag
 * decides whether a purchase goes through. Actions reach the activity as local broadcasts through
 * send, or as launch and new intents built by storefront. Results are read back as owned issue
 * ids, tab titles, started activities, snackbar broadcasts or text found on screen. reset runs
 * before and after each test and clears state that would otherwise leak between tests: every
 * controller in live, local receivers, AppStore's paid flag and owned map, and the deferred deep
 * link. Several tests check that requests arriving before prices are held and then run exactly
 * once.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import store.AppStore
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.BundleActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.ThirdPartyOfferActivity

@RunWith(RobolectricTestRunner::class)
class PurchasingTest {
    /**
     * Snackbar text shown when the store answers without payment.
     */
    private val unpaid = "Purchase not completed: no payment was taken"
    /**
     * A getter, so each access builds a new controller.
     */
    private val db get() = DatabaseController(RealmDatabaseService())

    /**
     * Every controller started by this test, so reset can tear them all down.
     */
    private val live = mutableListOf<ActivityController<StorefrontActivity>>()

    @Before
    @After
    fun reset() {
        live.forEach { it.pause().stop().destroy() }
        dropStaleLocalReceivers()
        AppStore.paid = false
        (AppStore::class.java.getDeclaredField("owned").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FabricEventLogger.getInstance(appContext).appsFlyerAttributionDeepLink = null
    }

    private fun start(i: Intent = storefront()) = startStorefront(i).also { live += it }

    private fun create(i: Intent) = Robolectric.buildActivity(StorefrontActivity::class.java, i).create().also { live += it }

    /**
     * The action may be null. Each pair becomes a string extra.
     */
    private fun storefront(action: String? = null, vararg extras: Pair<String, String>) =
        Intent(appContext, StorefrontActivity::class.java).setAction(action).apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val i = Intent(action)
        // Booleans keep their type. Every other value is sent as its string, so an issue id or SKU
        // always arrives as a string extra.
        extras.forEach { (k, v) -> if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v.toString()) }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first text of every TextView under v, so snackbars and dialogs can be found without
     * knowing their ids.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Advances the main looper in 100 ms steps for up to 30 s of real time until the text is on
     * screen. The 10 ms sleep between steps gives work on other threads real time to progress.
     */
    private fun shows(a: Activity, text: String): Boolean {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (text in texts(a.window.decorView)) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Waits for a start, then consumes it. Returns null if none came.
     */
    private fun started(a: Activity): Intent? {
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    private fun owned() = db.getIssues().filter { it.owned }.map { it.id }.toSet()

    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.storefront_tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Asks through a subscriptionCheck broadcast and reads the single reply. The result is null
     * for no reply or more than one, and a reply missing the extra reads as true.
     */
    private fun subscriber(): Boolean? {
        val b = Broadcasts("subscriptionCheckResponse")
        send("subscriptionCheck")
        return b.received.singleOrNull()?.getBooleanExtra("isActiveSubscriber", true)
    }

    @Test // A purchase waits for prices, the store answers unpaid and nothing is unlocked
    fun purchasesWaitForPricesAndAnswerUnpaid() {
        val b = Broadcasts("onPrices", "showSnackbar")
        val a = start(storefront("purchaseSubscription", "sku" to "devapp.subscription.annual")).get()
        // Two onPrices broadcasts come before the snackbar, so the launch purchase was held until
        // prices were in.
        assertEquals(listOf("onPrices", "onPrices", "showSnackbar"), b.actions())
        assertTrue(shows(a, unpaid))
        send("purchaseSingle", "issueId" to "1003")
        assertEquals(2, b.actions().count { it == "showSnackbar" })
        // Only 1001 and 1002, owned from the feed, remain; the unpaid purchase of 1003 unlocked
        // nothing.
        assertEquals(setOf("1001", "1002"), owned())
        assertEquals(false, subscriber())
        assertTrue("Subscribe" in tabs(a))
    }

    @Test // Store set to paid: issue and subscription bought; tabs (also after a feed read), footer, reply and broadcastRefreshPurchases follow
    fun paidPurchasesUnlockIssueAndSubscription() {
        AppStore.paid = true
        val a = start().get()
        send("purchaseSingle", "issueId" to "1003")
        assertEquals(setOf("1001", "1002", "1003"), owned())
        send("purchaseSubscription", "sku" to "devapp.subscription.annual")
        assertEquals(listOf("Home", "Library", "More"), tabs(a))
        // After the subscription purchase, footerLink reads 103.
        assertEquals("103", a.footerLink)
        // A broadcast turning the subscriber off brings Subscribe back. broadcastRefreshPurchases
        // then restores the subscription from the store, and a finishedRefreshing feed read must
        // keep those tabs.
        send("subscriptionModified", "isActiveSubscriber" to false)
        assertEquals(false, subscriber())
        assertTrue("Subscribe" in tabs(a))
        send("broadcastRefreshPurchases")
        assertEquals(true, subscriber())
        assertEquals(listOf("Home", "Library", "More"), tabs(a))
        send("finishedRefreshing")
        assertEquals(listOf("Home", "Library", "More"), tabs(a))
    }

    @Test // cycPopup/cysePopup open BundleActivity with the count, savings and prices of the catalogue
    fun bundlePopupsOpenBundleActivityWithSavings() {
        val a = start().get()
        send("cycPopup")
        var s = started(a)!!
        assertEquals(BundleActivity::class.java.name, s.component?.className)
        // The string args are compared as a whole array, order included.
        assertArrayEquals(arrayOf("2", "19", "£9.98", "£7.99"), s.getStringArrayExtra("Stringargs"))
        assertEquals(R.string.complete_your_collection_text, s.getIntExtra("DescriptionStringId", 0))
        assertEquals("devapp.bundle.allbackissues", s.getStringExtra("SKU"))
        // The default is true, so a missing IsSub extra fails the check.
        assertFalse(s.getBooleanExtra("IsSub", true))
        send("cysePopup")
        s = started(a)!!
        assertArrayEquals(arrayOf("1", "14", "£6.99", "£5.99"), s.getStringArrayExtra("Stringargs"))
        assertEquals("devapp.bundle.allspecials", s.getStringExtra("SKU"))
    }

    @Test // Bundle refusals: negative savings, zero price, already purchased, already subscribed (BIB)
    fun bundleRefusals() {
        AppStore.paid = true
        val a = start().get()
        // After 1003 is bought, cyc is refused for negative savings. After 1004 is bought, cyse is
        // refused for a zero price.
        send("purchaseSingle", "issueId" to "1003")
        send("cycPopup")
        assertTrue(shows(a, a.getString(R.string.purchasing_bundle_error_negative_value)))
        send("purchaseSingle", "issueId" to "1004")
        send("cysePopup")
        assertTrue(shows(a, a.getString(R.string.purchasing_bundle_error_price_zero)))
        // Buying the bundle must also own 1006, so cyc is then refused as already purchased.
        send("purchaseBundle", "sku" to "devapp.bundle.allbackissues")
        assertTrue("1006" in owned())
        send("cycPopup")
        assertTrue(shows(a, a.getString(R.string.purchasing_bundle_error_already_purchased)))
        send("subscriptionModified", "isActiveSubscriber" to true)
        send("bibPopup")
        assertTrue(shows(a, a.getString(R.string.purchasing_bundle_error_already_subscribed)))
        // No refusal may start an activity.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test // App-id check: unlockSingle, unlockAllIssues and specialSubscriptionPopup unlock nothing, even with the store paid
    fun unlocksStayRefusedByTheAppIdCheck() {
        AppStore.paid = true
        val a = start().get()
        // Even with payment on, these three go through the app-id check and unlock nothing: no
        // owned issue, no purchase record and no subscription.
        send("unlockSingle", "specialIapAlias" to "103")
        send("unlockAllIssues")
        send("specialSubscriptionPopup", "specialSubscriptionAlias" to "specialoffer")
        assertEquals(setOf("1001", "1002"), owned())
        assertTrue(db.getPurchases().isEmpty())
        assertEquals(false, subscriber())
        assertTrue("Subscribe" in tabs(a))
    }

    @Test // thirdPartyOffer launch intent opens ThirdPartyOfferActivity once prices are in; refused when subscribed
    fun thirdPartyOfferOpensUnlessSubscribed() {
        // The offer activity starts once prices are in and carries the code from the launch
        // intent.
        val c = start(storefront("thirdPartyOffer", "thirdPartyCode" to "voda"))
        val s = started(c.get())!!
        assertEquals(ThirdPartyOfferActivity::class.java.name, s.component?.className)
        assertEquals("voda", s.getStringExtra("thirdPartyCode"))
        send("subscriptionModified", "isActiveSubscriber" to true)
        // Once subscribed, the same intent shows the already-subscribed error and starts nothing.
        c.newIntent(storefront("thirdPartyOffer", "thirdPartyCode" to "voda"))
        assertTrue(shows(c.get(), c.get().getString(R.string.third_party_offer_already_subscribed_error)))
        assertNull(shadowOf(c.get()).nextStartedActivity)
    }

    @Test // purchaseBundle/purchasePromo without sku do nothing; offline purchases show the no-internet popup
    fun missingSkuDoesNothingAndOfflineShowsPopup() {
        val b = Broadcasts("showSnackbar")
        val a = start().get()
        // Without a sku, neither broadcast shows a dialog or starts an activity.
        send("purchaseBundle")
        send("purchasePromo")
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(appContext.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fun popup() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        send("purchaseSubscription", "sku" to "devapp.subscription.annual")
        assertEquals(a.getString(R.string.no_internet_connection_buy_subscription_reason), popup())
        send("purchaseBundle", "sku" to "devapp.bundle.allbackissues")
        assertEquals(a.getString(R.string.no_internet_connection_buy_issue_reason), popup())
        // Cleared so the single-issue check can't pass on the bundle's dialog, which shows the
        // same message.
        ShadowDialog.reset()
        send("purchaseSingle", "issueId" to "1003")
        assertEquals(a.getString(R.string.no_internet_connection_buy_issue_reason), popup())
        // Offline, none of these purchases sends a snackbar.
        assertTrue(b.received.isEmpty())
    }

    @Test // Price waiting and replay: intents queued before both price types arrive run once, after
    fun queuedIntentsRunOnceAfterPrices() {
        loadFeed()
        val b = Broadcasts("showSnackbar")
        // Created but not started. The purchaseSubscription launch intent and a purchaseBundle
        // broadcast sent now are both held until the activity runs and prices arrive, giving two
        // snackbars. The later onPrices broadcasts must not replay them.
        val c = create(storefront("purchaseSubscription", "sku" to "devapp.subscription.annual"))
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent("purchaseBundle").putExtra("sku", "devapp.bundle.bib"))
        c.start().postCreate(null).resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, b.received.size)
        send("onPrices", "onPricesType" to "SUBSCRIPTION")
        send("onPrices", "onPricesType" to "INAPPPURCHASE")
        assertEquals(2, b.received.size)
    }

    @Test // Deferred attribution deep link: opened once, after prices are in
    fun deferredDeepLinkOpensOnceAfterPrices() {
        // Set before the activity exists. Nothing starts while it is only created. Once it runs,
        // it restarts itself with cycPopup, and a later onPrices starts nothing more.
        FabricEventLogger.getInstance(appContext).appsFlyerAttributionDeepLink = "commagazinecloneryourhome://dlink/cyc"
        loadFeed()
        val c = create(storefront())
        assertNull(shadowOf(c.get()).nextStartedActivity)
        c.start().postCreate(null).resume().visible()
        val s = started(c.get())!!
        assertEquals(StorefrontActivity::class.java.name, s.component?.className)
        assertEquals("cycPopup", s.action)
        send("onPrices", "onPricesType" to "SUBSCRIPTION")
        assertNull(shadowOf(c.get()).nextStartedActivity)
    }
}
