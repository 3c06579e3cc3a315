/*
 * Entry point for incoming deep links: it checks app state, turns the link's URI into a storefront
 * intent through IntentHelper, and starts that intent, falling back to SplashActivity.
 * dispatchIntent drives the flow, and createIntentFromIntent routes first by scheme and then by
 * host to the matching IntentHelper builder. The private path helpers split the URI text into the
 * segment lists those builders expect. OneLinks are unwrapped and routed again through
 * createStorefrontIntent, and a null result at any step opens the splash screen instead.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.crashlytics.android.Crashlytics

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SplashActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class UriIntentMapper(val context: Context, private val helper: IntentHelper) {

    companion object {
        val TAG = UriIntentMapper::class.java.simpleName
                .let {
                    "Fabric.$it"
                }
    }

    /**
     * If the database is not initialised, the splash screen receives the link's data so the link
     * is not lost. If login is required and no credentials are stored, the splash opens without
     * the link. Otherwise, a link that maps to no intent also falls back to the splash screen.
     */
    fun dispatchIntent(passedIntent: Intent) {
        if(DatabaseController(RealmDatabaseService()).checkIfInitialised(context)) {

            if (context.getString(R.string.show_content_without_login) == "disabled" && DatabaseController(RealmDatabaseService()).getDsbCredentials() == null){
                Log.i(TAG, "Caught link in unauthorised but account controlled app")
                launchSplash()
            } else {
                Log.d(TAG, "Realm database already initiated, showing storefront...")
                createIntentFromIntent(passedIntent)?.let { intent ->
                    context.startActivity(intent)
                } ?: run {
                    launchSplash()
                }
            }
        } else {
            Log.e(TAG, "Realm database doesn't exist, showing splash screen...")
            launchSplash(passedIntent.data)
        }

    }

    /**
     * The splash intent carries a URI only when one is given.
     */
    private fun launchSplash(data: Uri? = null) {
        val intent = Intent(context, SplashActivity::class.java).apply {
            if(data != null) {
                setData(data)
            }
        }
        context.startActivity(intent)
    }

    /**
     * http and https go through host-specific web handling, while the app's custom scheme and any
     * other scheme go through the deep link hosts. An intent with no data returns null.
     */
    fun createIntentFromIntent(intent: Intent): Intent? {

        intent.data?.let { uri ->

            return when (uri.scheme) {
                "http", "https" ->
                    createStorefrontIntentFromWebPath(uri)

                "commagazinecloneryourhome" -> // Custom scheme - deep links
                    createStorefrontIntent(uri)

                else -> { // go to the storefront
                    Log.e(TAG, "Unsupported scheme: ${uri.scheme}")
                    createStorefrontIntent(uri)
                }
            }
        }

        return null
    }

    private fun createStorefrontIntentFromWebPath(uri: Uri): Intent? {
        // A null host matches no case and falls through to the else branch, which returns null.
        uri.host.let { host ->
            when(host) {

                "immediate.onelink.me" -> { // OneLink
                    // The https OneLink URI is passed on unchanged; createStorefrontIntent sees
                    // the same host and unwraps the af_dp parameter.
                    return createStorefrontIntent(uri)
                }

                "s3-eu-west-1.amazonaws.com" -> { // Amazon s3 domain
                    // The path comes after the hijack marker and then after the first "?"; a URL
                    // without "?" there maps to nothing, so the splash screen opens.
                    return getHijackedWebPath(uri.toString())?.let { hijackedWebPath ->
                        Log.i(TAG, "Web Host: " + host + " path: " + hijackedWebPath.joinToString(","))
                        helper.openStorefrontFromWebPath(context, hijackedWebPath)
                    }
                }

                "buysubscription" -> {
                    // The URL's path holds the SKU as its first segment.
                    return getDeepLinkWebPath(uri.path ?: "").let { deepLinkPath ->
                        Log.i(TAG, "Web Host: " + host + " path: " + deepLinkPath.joinToString(","))
                        helper.openStorefrontBuySubscription(context, deepLinkPath)
                    }
                }

                else -> {
                    Log.e(TAG, "Unsupported host: " + host)

                    return null
                }
            }
        }
    }

    // Handle Land My Ad links, Fabric links, APS links and OneLinks
    fun createStorefrontIntent(uri: Uri): Intent? {
        uri.host.let { host ->
            getDeepLinkPath(uri.toString(), host ?: "://").let { deepLinkPath ->
                Crashlytics.setString("deepLinkHost", host)
                Crashlytics.setString("deepLinkPath", uri.toString())
                Log.i(TAG, "Host: " + host + " path: " + deepLinkPath.joinToString(","))

                when (host) {
                    "goto" -> {
                        return helper.openStorefrontFabricLink(context, deepLinkPath)
                    }

                    "dlink" -> {
                        return helper.openStorefrontApsLink(context, deepLinkPath)
                    }

                    "action" -> {
                        return helper.openTheManagerStorefrontLink(context, deepLinkPath)
                    }

                    "immediate.onelink.me" -> { // OneLink
                        // The decoded af_dp URI is routed again through this method, and a link
                        // with no af_dp returns null.
                        return helper.openOneLink(uri)?.let { uri ->
                            createStorefrontIntent(uri)
                        }
                    }

                    else -> {
                        Log.e(TAG, "Unsupported host: " + host)

                        return null
                    }
                }
            }
        }
    }

    // Drop the query and any empty path segments
    private fun getDeepLinkWebPath(uri: String): List<String> {
        // For example, "/abc//def?x=1" becomes ["abc", "def"].
        uri.split("?").first().split("/").let { path ->
            return path.filter { it != "" }
        }
    }

    /**
     * If the text after the marker is "?issue/42", the split on "?" gives ["", "issue/42"], so the
     * result is ["issue", "42"].
     */
    private fun getHijackedWebPath(uri: String): List<String>? {
        // There is no filter step here, so empty segments are kept.
        return uri.split(context.getString(R.string.website_hijack_path)).last()
                .split("?").getOrNull(1)
                ?.split("/")
    }

    private fun getDeepLinkPath(uri: String, host: String): List<String> {
        uri.split(host).last()
            .split("?").first()
            .split("/").let { path ->
            return path.filter { it != "" }
        }
    }
}
