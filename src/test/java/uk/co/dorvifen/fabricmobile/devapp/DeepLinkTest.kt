/*
 * Robolectric tests of UriIntentMapper. Links are mapped to StorefrontActivity intents and checked
 * for action, extras and flags. They are also dispatched and read back from the shadow
 * application's started activities, or resolved against the manifest.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val mapper = UriIntentMapper(appContext, IntentHelper())

    private fun map(link: String) = mapper.createIntentFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, a null action means the intent carries
     * none, and extras not listed go unchecked. The link is the assertion message, so a failure
     * names its case.
     */
    private fun assertStorefront(link: String, action: String?, vararg extras: Pair<String, String>) {
        val intent = map(link)!!
        assertEquals(StorefrontActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
        assertEquals(link, action, intent.action)
        for ((key, value) in extras) assertEquals(link, value, intent.getStringExtra(key))
    }

    private fun dispatched(link: String): Intent {
        mapper.dispatchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Robolectric's nextStartedActivity removes and returns the oldest started intent not yet
        // read, so each dispatch is read back once.
        return shadowOf(appContext as Application).nextStartedActivity
    }

    // dispatchIntent: splash with the link before the database exists, then storefront, else bare splash
    @Test
    fun dispatchIntent() {
        val link = "commagazinecloneryourhome://dlink/subs"
        // Before initialise, the splash receives the link as its data. Afterwards the same link
        // opens the storefront's Subscribe tab, and an unknown host gives a splash without data.
        var started = dispatched(link)
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.parse(link), started.data)
        DatabaseController(RealmDatabaseService()).initialise(appContext)
        started = dispatched(link)
        assertEquals(StorefrontActivity::class.java.name, started.component!!.className)
        assertEquals("Subscribe", started.getStringExtra("tabTitle"))
        started = dispatched("commagazinecloneryourhome://nowhere/subs")
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        assertNull(started.data)
    }

    // Custom scheme hosts goto, dlink, action (app-id check keeps the plain storefront)
    @Test
    fun customSchemeHosts() {
        assertStorefront("commagazinecloneryourhome://goto/marketing/more", "switchTab", "tabTitle" to "More")
        assertStorefront("commagazinecloneryourhome://goto/specialfeature/library", "openDynamicScreen", "dynamicScreenID" to "library")
        // The issue id and the page come from the second and fourth segments after pginissue; the
        // query is ignored.
        assertStorefront("commagazinecloneryourhome://dlink/pginissue/a/103/b/7?x=1", "issueDeeplink", "issueId" to "103", "pageInIssue" to "7")
        assertStorefront("commagazinecloneryourhome://dlink/se", "broadcastFilterChangeTab", "filter" to "Specials")
        assertStorefront("commagazinecloneryourhome://action/unlockall", null)
        assertNull(map("commagazinecloneryourhome://nowhere/subs"))
    }

    // OneLinks, custom scheme or web, open the af_dp link they carry, wherever it stands in the query
    @Test
    fun oneLinks() {
        // The af_dp target is encoded so its scheme and slashes stay inside one query value;
        // goto/ms opens the Library tab.
        val dp = Uri.encode("commagazinecloneryourhome://goto/ms")
        assertStorefront("https://immediate.onelink.me/Ab1?pid=mail&af_dp=$dp", "switchTab", "tabTitle" to "Library")
        assertStorefront("commagazinecloneryourhome://immediate.onelink.me/Ab1?pid=mail&af_dp=$dp&c=x", "switchTab", "tabTitle" to "Library")
        assertStorefront("https://immediate.onelink.me/Ab1?af_dp=$dp&pid=mail", "switchTab", "tabTitle" to "Library")
        assertStorefront("https://immediate.onelink.me/Ab1?flag&af_dp=$dp", "switchTab", "tabTitle" to "Library")
        // Without af_dp, or without any query at all, the link maps to null.
        assertNull(map("https://immediate.onelink.me/Ab1?pid=mail&c=x"))
        assertNull(map("https://immediate.onelink.me/Ab1"))
    }

    // Web hosts: S3 hijack path, buysubscription; others give null
    @Test
    fun webHosts() {
        // The route follows index.html? on a path built from website_hijack_path; without the
        // question mark the link maps to null.
        val s3 = "https://s3-eu-west-1.amazonaws.com/bucket" + appContext.getString(R.string.website_hijack_path) + "index.html?"
        assertStorefront(s3 + "issue/101", "issueDeeplink", "issueId" to "101")
        assertStorefront(s3 + "subscribe", "switchTab", "tabTitle" to "Subscribe")
        // The feed is loaded first. Below, known SKUs map to subscription or bundle purchases, a
        // trailing query is ignored, and an unknown SKU gives the plain storefront.
        loadFeed()
        assertStorefront("https://buysubscription/devapp.subscription.annual", "purchaseSubscription", "sku" to "devapp.subscription.annual")
        assertStorefront("https://buysubscription/devapp.bundle.bib?src=mail", "purchaseBundle", "sku" to "devapp.bundle.bib")
        assertStorefront("https://buysubscription/unknown.sku", null)
        assertNull(map("https://example.com/storefront/index.html?subscribe"))
        assertNull(map(s3.removeSuffix("?")))
    }

    // Android hands the web hosts' links to the splash screen; a page-in-issue link opens the issue at its page
    @Test
    fun webLinksReachTheSplashAndPageLinksOpenTheirPage() {
        fun resolved(link: String) = appContext.packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0)?.activityInfo?.name
        // Resolution runs against the manifest with CATEGORY_BROWSABLE: the three hosts reach
        // SplashActivity, while example.com resolves to nothing.
        for (host in listOf("immediate.onelink.me/Ab1", "s3-eu-west-1.amazonaws.com/b/storefront/i.html?more", "buysubscription/x"))
            assertEquals(host, SplashActivity::class.java.name, resolved("https://$host"))
        assertNull(resolved("https://example.com/storefront/i.html?more"))
        dropStaleLocalReceivers()
        loadFeed()
        downloadedIssue101()
        // The page 3 from the link must reach the ISSUE_PAGE extra of the next started activity; a
        // -1 would mean the extra was missing.
        val storefront = startStorefront(map("commagazinecloneryourhome://dlink/pginissue/x/101/y/3")!!).get()
        assertEquals(3, shadowOf(storefront).nextStartedActivity.getIntExtra("com.immediate.imcreader.ISSUE_PAGE", -1))
    }
}
