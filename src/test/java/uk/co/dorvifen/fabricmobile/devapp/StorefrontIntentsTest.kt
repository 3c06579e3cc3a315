/*
 * Exercises StorefrontActivity's handling of local broadcasts. Each test sends an action with
 * extras through LocalBroadcastManager and runs the main looper. It then checks the pager
 * position, the dialogs or snackbars shown, the next started screen, or the carousel timer. A
 * fresh storefront is built over the loaded feed before each test and torn down after it. Stale
 * receivers are dropped first, so only this activity answers. Started screens are taken from the
 * shadow's queue one at a time, so started() calls must follow the order in which the broadcasts
 * caused them.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.immediate.imcreader.renderer.ParcelableIssue
import com.immediate.imcreader.renderer.RendererActivity
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.DataCaptureActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside.SeeInsideActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity

@RunWith(RobolectricTestRunner::class)
class StorefrontIntentsTest {
    /**
     * Rebuilt for each test. activity and pager are getters, so they always read the current
     * controller's activity.
     */
    private lateinit var controller: ActivityController<StorefrontActivity>
    private val activity get() = controller.get()
    private val db = DatabaseController(RealmDatabaseService())
    private val pager get() = activity.findViewById<ViewPager>(R.id.storefront_view_pager)

    @Before fun start() {
        dropStaleLocalReceivers()
        controller = startStorefront()
    }

    @After fun stop() { controller.pause().stop().destroy() }

    /**
     * Int and Boolean extras keep their types, and anything else is put as its string form. So
     * "1001" stays a string and Snackbar.LENGTH_INDEFINITE stays an Int. Idling after the send
     * lets the receiver, and any work it posts, finish before the assertions run.
     */
    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, "$v") }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the next started screen from the queue and asserts its class, then returns its intent
     * for further checks.
     */
    private fun started(screen: Class<*>): Intent =
        shadowOf(activity).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    /**
     * Walks the view tree depth first, collecting the text of every TextView, or only those with
     * the given id. Buttons are TextViews, so their labels such as "OK" are included.
     */
    private fun texts(root: View, id: Int = View.NO_ID): List<String> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else if (root is TextView && (id == View.NO_ID || root.id == id)) listOf(root.text.toString()) else emptyList()

    private fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Snackbars still on screen from earlier sends are included too, which is why the checks use
     * contains.
     */
    private fun snackbars() = texts(activity.window.decorView, R.id.snackbar_text)

    /**
     * Timer.schedule throws once the timer is cancelled, and a null timer throws at the !!. A
     * successful schedule therefore means the timer is still running. The dummy task is set ten
     * minutes out, so it never runs during the test.
     */
    private fun live(timer: Timer?) =
        runCatching { timer!!.schedule(object : TimerTask() { override fun run() {} }, 600_000) }.isSuccess

    // switchTab by title; back returns to the previous tab after More or Subscribe only
    @Test
    fun switchTabAndBackButton() {
        // The lowercase title still selects Subscribe, which is tab index 2.
        send("switchTab", "tabTitle" to "subscribe")
        assertEquals(2, pager.currentItem)
        assertEquals(2, activity.findViewById<TabLayout>(R.id.storefront_tab_layout).selectedTabPosition)
        send("switchTab", "tabTitle" to "More")
        // An unknown title leaves the pager on More, index 3.
        send("switchTab", "tabTitle" to "Nowhere")
        assertEquals(3, pager.currentItem)
        // Back from More returns to Subscribe, and back from Subscribe returns to Home. Back from
        // Library is not caught, so the activity finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, pager.currentItem)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, pager.currentItem)
        send("switchTab", "tabTitle" to "Library")
        assertEquals(1, pager.currentItem)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // openDynamicScreen, subsLogin, subsInfo
    @Test
    fun dynamicScreenAndSubscriptionScreens() {
        // Opening the library screen shows the subscriber-only popup. Its positive button moves
        // the pager to Subscribe, index 2.
        send("openDynamicScreen", "dynamicScreenID" to "library")
        assertTrue(dialogTexts().contains(activity.getString(R.string.subscriber_only_content_not_allowed_popup_title)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, pager.currentItem)
        send("subsLogin")
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ManageAccountActivity::class.java.name, login.intent.component!!.className)
        // The login screen must be started for a result with request code 1000.
        assertEquals(1000, login.requestCode)
        send("subsInfo")
        assertEquals(activity.getString(R.string.more_subs_terms_url), started(SimpleWebViewActivity::class.java).getStringExtra("url"))
    }

    // openIssue opens the renderer at the stored historic page
    @Test
    fun openIssueAndHistoricPage() {
        val root = downloadedIssue101()
        val reader = "com.immediate.imcreader."
        // The issue is opened by feed id 1001, but the parcel carries legacy id 101 and the
        // downloaded folder. The page defaults to -1 in the check, so the expected 0 proves the
        // extra was sent.
        send("openIssue", "issueId" to "1001")
        var renderer = started(RendererActivity::class.java)
        val parcel = renderer.getParcelableExtra<ParcelableIssue>(reader + "ORM_ISSUE")!!
        assertEquals(101L, parcel.issueId)
        assertEquals(root, parcel.issueFolderPath)
        assertEquals(0, renderer.getIntExtra(reader + "ISSUE_PAGE", -1))
        // The page sent as 7 is stored. The second broadcast carries no page and must leave 7 in
        // place.
        send(reader + "HISTORIC_PAGE_MODIFIED", reader + "HISTORIC_PAGE" to 7)
        send(reader + "HISTORIC_PAGE_MODIFIED")
        assertEquals(7, db.getIssue("1001")!!.lastOpenedPage)
        send("openIssue", "issueId" to "1001")
        renderer = started(RendererActivity::class.java)
        assertEquals(7, renderer.getIntExtra(reader + "ISSUE_PAGE", -1))
    }

    // coverTap (by id) and issueDeeplink (by legacy id) open the renderer or see inside
    @Test
    fun coverTapAndIssueDeeplinkRouting() {
        downloadedIssue101()
        // The deep link uses legacy id 101. Issue 1001 is downloaded, so the renderer opens.
        send("issueDeeplink", "issueId" to "101")
        started(RendererActivity::class.java)
        // Issue 1003 is not downloaded, so a cover tap opens SeeInside with isSubscriber false.
        // The default of true in the check makes the false explicit.
        send("coverTap", "issueId" to "1003")
        val seeInside = started(SeeInsideActivity::class.java)
        assertEquals("1003", seeInside.getStringExtra("issueId"))
        assertFalse(seeInside.getBooleanExtra("isSubscriber", true))
        send("issueDeeplink", "issueId" to "103")
        assertEquals("1003", started(SeeInsideActivity::class.java).getStringExtra("issueId"))
        // With UPDATE_NEEDED set, a cover tap still opens the renderer, but the deep link for the
        // same issue goes to SeeInside.
        db.updateIssue(db.getIssue("1001")!!.apply { downloadStatus = Issue.DownloadStatus.UPDATE_NEEDED })
        send("coverTap", "issueId" to "1001")
        started(RendererActivity::class.java)
        send("issueDeeplink", "issueId" to "101")
        assertEquals("1001", started(SeeInsideActivity::class.java).getStringExtra("issueId"))
    }

    // genericPopup, noInternetPopup, lowSpaceWarning and lowSpaceError dialogs
    @Test
    fun popups() {
        send("genericPopup", "genericPopupTitle" to "Hello", "genericPopupMessage" to "News", "genericPopupPositive" to "Great")
        // Empty TextViews in the dialog are filtered out, leaving the title, the message and the
        // button.
        assertEquals(listOf("Hello", "News", "Great"), dialogTexts().filter { it.isNotEmpty() })
        send("genericPopup", "genericPopupTitle" to "Hi", "genericPopupMessage" to "Again")
        // Without genericPopupPositive, the button reads "OK".
        assertTrue(dialogTexts().contains("OK"))
        send("noInternetPopup", "noInternetPopupReason" to "to read")
        assertTrue(dialogTexts().containsAll(listOf(activity.getString(R.string.no_internet_connection), "to read")))
        send("lowSpaceWarning", "spaceRemainingString" to "12 MB")
        assertTrue(dialogTexts().any { it.contains("You have 12 MB available") })
        send("lowSpaceError", "spaceRemainingString" to "3 MB")
        assertTrue(dialogTexts().any { it.contains("You have 3 MB available on your device") })
    }

    // showSnackbar, debugDialog, unsupportedIssue
    @Test
    fun snackbarsShowTheirMessages() {
        send("showSnackbar", "genericSnackbarMessage" to "Saved")
        assertTrue(snackbars().contains("Saved"))
        // An indefinite snackbar gets a dismiss action labelled with snackbar_dismiss.
        send("showSnackbar", "genericSnackbarMessage" to "Waiting", "genericSnackbarTime" to Snackbar.LENGTH_INDEFINITE)
        assertTrue(snackbars().contains("Waiting"))
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.snackbar_dismiss)))
        // debugDialog shows its text as a snackbar, not as a dialog.
        send("debugDialog", "debugString" to "debug 42")
        assertTrue(snackbars().contains("debug 42"))
        send("unsupportedIssue", "issueId" to "1006")
        assertTrue(snackbars().contains("Unsupported issue: 1006"))
    }

    // showDatacapture, dataCaptureActionCompleted
    @Test
    fun dataCapture() {
        send("showDatacapture")
        started(DataCaptureActivity::class.java)
        val promotions = activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_promotions)
        // A sent capture thanks the user and keeps promotions visible. A permanent disable hides
        // that item.
        send("dataCaptureActionCompleted", "datacaptureSent" to true)
        assertTrue(snackbars().contains("Thank you"))
        assertTrue(promotions.isVisible)
        send("dataCaptureActionCompleted", "dataCapturePermanentlyDisable" to true)
        assertFalse(promotions.isVisible)
    }

    // Carousel timer, pauseTimer, disableTimer, restartTimer, cover grid tab
    @Test
    fun carouselTimer() {
        val pages = Broadcasts("carouselNextPage")
        // For each stop action, the timer is set up again and must fire at least twice before the
        // action stops it.
        for (action in listOf("pauseTimer", "disableTimer")) {
            activity.setupCarouselTimer(0, 20)
            assertTrue(idleUntil { pages.received.size >= 2 })
            send(action)
            assertFalse(live(activity.carouselTimer))
        }
        // restartTimer must create a new Timer, not revive the cancelled one.
        val stopped = activity.carouselTimer
        send("restartTimer")
        assertNotSame(stopped, activity.carouselTimer)
        assertTrue(live(activity.carouselTimer))
        val tabs = activity.findViewById<TabLayout>(R.id.storefront_tab_layout)
        // Leaving tab 0 stops the carousel timer, and selecting tab 0 again starts it.
        tabs.getTabAt(1)!!.select()
        assertFalse(live(activity.carouselTimer))
        tabs.getTabAt(0)!!.select()
        assertTrue(live(activity.carouselTimer))
    }

    // footerTap/carouselTap: deep link first, else buy or subscribe page
    @Test
    fun footerAndCarouselTaps() {
        // A deep link takes precedence over the buy action. This one maps to a switchTab intent
        // for More.
        send("footerTap", "mediaAction" to "buy", "mediaLink" to "103", "mediaAdaptDeepLink" to "commagazinecloneryourhome://dlink/mfs")
        val link = started(StorefrontActivity::class.java)
        assertEquals("switchTab", link.action)
        assertEquals("More", link.getStringExtra("tabTitle"))
        val buys = Broadcasts("purchaseSingle")
        // specialbuy with an empty link sends no purchase. buy with link 103 sends one, with
        // issueLegacyId 103.
        send("carouselTap", "mediaAction" to "specialbuy", "mediaLink" to "")
        assertTrue(buys.received.isEmpty())
        send("carouselTap", "mediaAction" to "buy", "mediaLink" to "103")
        assertEquals("103", buys.received.single().getStringExtra("issueLegacyId"))
        // subscribePage needs no link and moves the pager to Subscribe, index 2.
        send("footerTap", "mediaAction" to "subscribePage")
        assertEquals(2, pager.currentItem)
    }
}
