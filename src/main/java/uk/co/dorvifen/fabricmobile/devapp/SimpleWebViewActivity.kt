/*
 * Builds the WebView in code and makes it the whole screen: any cookie wipe happens before the
 * view exists, and the SimpleWebViewClient gets the same URL that the view then loads.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient

/**
 * Shows the "url" extra in a WebView; cookies are cleared first when "clearCookie" is true.
 */
class SimpleWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        if (intent.getBooleanExtra("clearCookie", false)) {
            CookieManager.getInstance().removeAllCookies(null)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = SimpleWebViewClient(url)
        setContentView(webView)
        // A missing "url" extra leaves the WebView blank, though the client is still built with
        // null.
        url?.let { webView.loadUrl(it) }
    }
}
