package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.util.Log
import android.webkit.WebViewClient

/**
 * Keeps navigation inside the WebView it is set on.
 */
class SimpleWebViewClient(url: String?) : WebViewClient() {
    init {
        Log.v(TAG, "Web view client for $url")
    }

    companion object {
        val TAG = "Fabric." + SimpleWebViewClient::class.java.simpleName
    }
}
