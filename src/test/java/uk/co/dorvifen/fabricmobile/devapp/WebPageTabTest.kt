/*
 * Checks the storefront's web-page tabs. After startStorefront, each tab's WebView must have
 * loaded its feed URL from FeedServer with JavaScript on. Each must reload that URL on every
 * refresh broadcast. The test also counts refreshWebViews receivers and expects them all to be
 * unregistered when the activity is destroyed, including a page that was detached first.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontWebViewFragment

@RunWith(RobolectricTestRunner::class)
class WebPageTabTest {
    // Pages load with JavaScript on and reload on refreshWebViews/onFeedRefresh, also after a changed feed rebuilt them
    @Test
    fun pagesLoadAndReload() {
        dropStaleLocalReceivers()
        val controller = startStorefront()
        // Both lambdas re-read the fragments on every call, so pages rebuilt after a changed feed
        // are found. The URLs are sorted so fragment order does not matter.
        val pages = { controller.get().supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<WebView>(R.id.wv_webview) } }
        val urls = { pages().map { shadowOf(it).lastLoadedUrl }.sorted() }
        val feedUrls = listOf("home.html", "library.html", "more.html?platform=android", "subscribe.html").map { "http://127.0.0.1:8765/$it" }
        assertEquals(feedUrls, urls())
        assertTrue(pages().all { it.settings.javaScriptEnabled })
        for (action in listOf("refreshWebViews", "finishedRefreshing", "onFeedRefresh")) {
            // Blanking each page first means the equality below can only pass if the broadcast
            // made it reload.
            pages().forEach { it.loadUrl("about:blank") }
            val intent = Intent(action).putExtra("calling_class", "StorefrontActivity").putExtra("calling_method", "onFinishReadingFeed")
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(action, feedUrls, urls())
        }
        val manager = LocalBroadcastManager.getInstance(appContext)
        // Reads LocalBroadcastManager's private map from action to receivers. It expects one
        // refreshWebViews entry per page.
        val registered = { (LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(manager) as Map<*, List<*>>)["refreshWebViews"]?.size ?: 0 }
        assertEquals(pages().size, registered())
        // A page whose view is gone (detached, as on the back stack) ignores a refresh
        val fragments = controller.get().supportFragmentManager
        // Detaching removes the fragment's view, and the broadcast that follows must then be
        // ignored without error.
        fragments.beginTransaction().detach(fragments.fragments.filterIsInstance<StorefrontWebViewFragment>().first()).commitNow()
        manager.sendBroadcast(Intent("refreshWebViews"))
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        assertEquals(0, registered())
    }
}
