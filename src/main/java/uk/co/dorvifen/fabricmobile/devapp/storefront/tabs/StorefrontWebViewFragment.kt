/*
 * Shows a storefront tab as a WebView that loads the URL stored under "url" in the fragment
 * arguments. newInstance fills those arguments, and the lifecycle callbacks read them back. A
 * local broadcast with action "onFeedRefresh" or "refreshWebViews" reloads the page. The receiver
 * is registered in onCreate, before any view exists, and unregistered in onDestroy. onViewCreated
 * installs the WebView client, then onViewStateRestored enables JavaScript and loads the page.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.storefront.SimpleWebViewClient

class StorefrontWebViewFragment : StorefrontFragment() {
    private lateinit var broadcastReceiver: BroadcastReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        broadcastReceiver = (object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if ((intent == null) || (context == null)) {
                    return
                }

                // A null action becomes an empty string, which matches no branch, so that intent
                // is ignored.
                when (intent.action ?: "") {
                    "onFeedRefresh", "refreshWebViews" -> {
                        refreshContent()
                    }

                }
            }
        })

        val actions = mutableListOf<String>()
        actions.add("onFeedRefresh")
        actions.add("refreshWebViews")
        // Each action is registered as its own filter on the same receiver, so one
        // unregisterReceiver call in onDestroy removes both.
        for (action in actions) {
            LocalBroadcastManager.getInstance(activity!!.applicationContext)
                .registerReceiver(broadcastReceiver, IntentFilter(action))
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = arguments!!.getString("url")
        requireView().apply {
            findViewById<WebView>(R.id.wv_webview).webViewClient =
                    SimpleWebViewClient(url)
        }
    }

    override fun refreshContent() {
        // A broadcast can arrive while no view exists, such as before onCreateView or after the
        // view is destroyed; the null-safe calls then make the refresh do nothing.
        view?.findViewById<WebView>(R.id.wv_webview)?.loadUrl(arguments!!.getString("url"))
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        requireView().findViewById<WebView>(R.id.wv_webview)?.apply {
            settings?.javaScriptEnabled = true
        }
        // JavaScript is enabled just above, so scripts run from this first load onward.
        requireView().findViewById<WebView>(R.id.wv_webview)?.loadUrl(arguments!!.getString("url"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_storefront_webview, container, false)
    }

    companion object {
        val TAG = "Fabric.${StorefrontWebViewFragment::class.java.simpleName}"
        fun newInstance(resource: String, tab : StorefrontTab): StorefrontWebViewFragment {
            val f = StorefrontWebViewFragment()
            val args = Bundle()
            args.putString("url", resource)
            args.putString("storefrontTabTitle", tab.title)
            args.putString("storefrontTabType", tab.displayType.toString().toLowerCase())
            args.putString("storefrontTabUrl", tab.url)
            f.arguments = args
            return f
        }
    }
}
