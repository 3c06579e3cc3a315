package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * Syncs the entitlements of the stored subscriber account. The subscriber sign-in service is not
 * part of this app, so with an account stored only the store's purchases are refreshed.
 */
object DSBUtilities {
    private val TAG = "Fabric." + DSBUtilities::class.java.simpleName

    fun syncDsbEntitlements(activity: Activity) {
        val broadcaster = LocalBroadcastManager.getInstance(activity.applicationContext)
        if (DatabaseController(RealmDatabaseService()).getDsbCredentials() == null) {
            Log.w(TAG, "No subscriber account stored; nothing to sync")
            broadcaster.sendBroadcast(Intent("showSnackbar")
                    .putExtra("genericSnackbarMessage", "No subscriber account is signed in"))
            return
        }
        Log.i(TAG, "Refreshing purchases for the stored subscriber account")
        broadcaster.sendBroadcast(Intent("broadcastRefreshPurchases"))
    }
}
