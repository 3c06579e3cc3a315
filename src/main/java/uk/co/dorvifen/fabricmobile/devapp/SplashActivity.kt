package uk.co.dorvifen.fabricmobile.devapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/**
 * The launcher: initialises the database and reads the feed. When the feed has answered it opens
 * the storefront, or replays the link it was handed (UriIntentMapper sends links here while the
 * database is not ready yet).
 */
class SplashActivity : AppCompatActivity() {

    private val feedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, feedIntent: Intent) {
            if (intent.data != null) {
                UriIntentMapper(this@SplashActivity, IntentHelper()).dispatchIntent(intent)
            } else {
                startActivity(Intent(this@SplashActivity, StorefrontActivity::class.java))
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The test notification of the storefront's debug menu posts to this channel
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("misc", "Misc", NotificationManager.IMPORTANCE_DEFAULT)
        )

        DatabaseController(RealmDatabaseService()).initialise(applicationContext)
        val filter = IntentFilter("finishedRefreshing").apply {
            addAction("finishedRefreshingNoChanges")
            addAction("NoConnection")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(feedReceiver, filter)
        FeedManager().readFeeds(applicationContext, true)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedReceiver)
        super.onDestroy()
    }
}
