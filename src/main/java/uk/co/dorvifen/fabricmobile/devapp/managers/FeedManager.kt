/*
 * Fetches the feed and stores it: readFeeds attaches the database, asks the web service for the
 * JSON, parses it into Feed with the database's shared Gson and hands every list to storeFeed in
 * one call. readFeeds returns nothing, so a local broadcast is the only sign that it has finished.
 * A caller therefore registers for all three actions before calling readFeeds, as the splash
 * screen does.
 */
package uk.co.dorvifen.fabricmobile.devapp.managers

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParseException
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController

/**
 * Reads the feed at R.string.feed_url into the database, then broadcasts locally "finishedRefreshing"
 * (the stored data changed), "finishedRefreshingNoChanges" or "NoConnection" (the fetch failed).
 */
class FeedManager {
    companion object {
        /**
         * Gives "Fabric.FeedManager" as the log tag.
         */
        val TAG = "Fabric." + FeedManager::class.java.simpleName
    }

    /** The feed document; its keys are the models' own field names. */
    private class Feed(
        val tabs: List<StorefrontTab> = emptyList(),
        val issues: List<Issue> = emptyList(),
        val contentObjects: List<ContentObject> = emptyList(),
        val products: List<PurchasableProduct> = emptyList(),
        val footerItems: List<FooterItem> = emptyList(),
        val dynamicScreens: List<DynamicScreen> = emptyList(),
        val subscriptionPage: SubscriptionPage? = null,
    )

    fun readFeeds(context: Context, force: Boolean) {
        /**
         * The callback keeps only the application context, never the calling activity.
         */
        val appContext = context.applicationContext
        val database = DatabaseController(RealmDatabaseService())
        /**
         * Without this the storage service has no file yet, and storeFeed's changes would not
         * reach disk.
         */
        database.initialise(appContext)
        val url = appContext.getString(R.string.feed_url)
        Log.i(TAG, "Reading feed $url (force: $force)")

        WebServiceController(VolleyWebService()).getJsonObject(url) { json ->
            val broadcaster = LocalBroadcastManager.getInstance(appContext)
            // A null answer from the web service and malformed JSON both end as a null feed; keys
            // absent from the JSON keep Feed's empty defaults.
            val feed = try {
                json?.let { RealmDatabaseService.gson.fromJson(it.toString(), Feed::class.java) }
            } catch (e: JsonParseException) {
                Log.e(TAG, "Feed could not be parsed", e)
                null
            }
            // Any failure to get a usable feed is reported as "NoConnection", and nothing is
            // stored.
            if (feed == null) {
                broadcaster.sendBroadcast(Intent("NoConnection"))
                return@getJsonObject
            }
            // Every list replaces what is stored, while issues and products keep their device
            // state; changed is false when the merged data equals what was stored.
            val changed = database.storeFeed(feed.tabs, feed.issues, feed.contentObjects, feed.products,
                    feed.footerItems, feed.dynamicScreens, feed.subscriptionPage)
            Log.i(TAG, "Feed stored: ${feed.tabs.size} tabs, ${feed.issues.size} issues, changed: $changed")
            broadcaster.sendBroadcast(Intent(if (changed) "finishedRefreshing" else "finishedRefreshingNoChanges"))
        }
    }
}
