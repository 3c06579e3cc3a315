package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.SimpleWebViewActivity
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

class StorefrontActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        RichPushInbox.Listener {
    private lateinit var issueDownloadManager: IssueDownloadManager
    private var mDrawerLayout: DrawerLayout? = null

    /**
     * Each activity instance has its own service, and each DatabaseController created below wraps
     * this same instance.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    private fun retryIssue(intent: Intent, isUpdate: Boolean){
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                // The fourth argument is true only on this retry path. The offline case here
                // offers no retry button, just Close.
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, isUpdate, true)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_download_issue_reason)
                showPopup("No Internet Connection", errorMessage,"Close")
            }
        }
    }

    private fun updateIssue(intent: Intent) {
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                // When offline, Retry runs this whole check again. Read Issue passes the same id
                // to openIssue instead of downloading.
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, true)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_update_issue_choice_dialog)
                showPopup(
                    title = "No Internet Connection",
                    message = errorMessage,
                    positiveText = "Retry",
                    positiveAction = {updateIssue(intent)},
                    negativeText = "Close",
                    neutralString = "Read Issue",
                    neutralAction = {openIssue(issueId, null)}
                )
            }
        }
    }

    private fun downloadIssue(intent: Intent) {
        if (intent.hasExtra("issueId")) {
            val issueId = intent.getStringExtra("issueId")
            if (ConnectivityChecker.isConnected(this.applicationContext)) {
                issueDownloadManager.downloadOrQueueIssue(this@StorefrontActivity, issueId, false)
            } else {
                val errorMessage = getString(R.string.no_internet_connection_download_issue_reason)
                showPopup("No Internet Connection", errorMessage,"OK")
            }
        }
    }

    private fun archiveIssue(intent: Intent){
        // The code inside the if statement will only execute if the intent has an issueId.
        if (intent.hasExtra("issueId")) {
            // Get the issueId from the intent extra
            val issueId = intent.getStringExtra("issueId")

            Log.i(TAG, "Issue $issueId archive request")

            // Take the supplied issueId and get the correct Issue from the database
            val issue: Issue? = DatabaseController(databaseService).getIssue(issueId)

            // An id with no matching issue is ignored, and no broadcast is sent.
            if (issue != null) {
                // Change DownloadStatus flag to removed
                issue.downloadStatus = Issue.DownloadStatus.REMOVED
                // Add the updated issue back into the database
                DatabaseController(databaseService).updateIssue(issue)
                Log.i(TAG, "Deleting '${issue.legacyRootDirectory?.path}'")
                // The file locations are copied into locals here, so the background thread below
                // only touches these File objects and never the issue.
                val legacyManifestFile = issue.legacyManifestFile
                val legacyRootDirectory = issue.legacyRootDirectory
                // Delete the legacy files off the main thread
                thread(start = true) {
                    legacyManifestFile?.delete()
                    legacyRootDirectory?.deleteRecursively()
                }

                // This broadcast is sent right after the thread starts, without waiting for it, so
                // listeners may see the REMOVED status while the files are still being deleted.
                val localIntent = Intent("issueModified")
                // getStringExtra can return null, so the extra is added only when an id was
                // actually read.
                issueId?.let { localIntent.putExtra("issueId", it) }
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
            }
        }
    }

    private fun openSimpleWebViewActivity(url: String, clearCookies: Boolean = false) {
        val intent = Intent(applicationContext, SimpleWebViewActivity::class.java)
        intent.putExtra("url", url)
        // The flag is stored under the key "clearCookie", so the receiving activity must read that
        // exact key.
        intent.putExtra("clearCookie", clearCookies)
        startActivity(intent)
    }

    private fun showSnackbar(message: String, timespan: Int = Snackbar.LENGTH_LONG) {
        findViewById<View>(android.R.id.content)?.let {
            val snackbar = Snackbar.make(it, message, timespan)
            // Only an indefinite snackbar never times out, so only that one gets a dismiss action.
            if (timespan == Snackbar.LENGTH_INDEFINITE) snackbar.setAction(R.string.snackbar_dismiss, View.OnClickListener { snackbar.dismiss() })
            snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, R.color.snackbarTextColour))
            snackbar.show()
        }
    }

    internal fun showPopup(title:String, message:String, buttonText:String) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(buttonText) { di: DialogInterface, _: Int ->
            di.dismiss()
        }

        val dialog = d.create()
        dialog.show()

        // getButton only returns the button once the dialog has been shown, so the colour has to
        // be set after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    /**
     * The negative button is optional. When negativeText is null, no negative button is added and
     * none is recoloured.
     */
    private fun showPopup(
        title:String,
        message:String,
        positiveText:String,
        negativeText: String? = null,
        positiveAction: () -> Unit
    ) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(positiveText, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                // The action runs before the dialog is dismissed. A Retry action can open a new
                // popup while this one is closing.
                positiveAction()
                di?.dismiss()
            }
        })
        if(negativeText != null){
            d.setNegativeButton(negativeText) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
        }
        val dialog = d.create()
        dialog.show()
        if(negativeText != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    /**
     * Same as the overload above, but with a neutral button that is always added and coloured.
     */
    private fun showPopup(
        title: String,
        message: String,
        positiveText: String,
        negativeText: String? = null,
        positiveAction: () -> Unit,
        neutralString: String,
        neutralAction: () -> Unit
    ) {
        Log.d(TAG, "Showing $title popup")
        val d = MaterialAlertDialogBuilder(this)
        d.setTitle(title)
        d.setMessage(message)
        d.setPositiveButton(positiveText, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                positiveAction()
                di?.dismiss() } })
        d.setNeutralButton(neutralString, object: DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                neutralAction()
                di?.dismiss() } })
        if(negativeText != null){
            d.setNegativeButton(negativeText) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
        }
        val dialog = d.create()
        dialog.show()
        if(negativeText != null){
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(resources.getColor(R.color.dialogButtonTextColour))
    }

    private fun showDataCapture() {
        val intent = Intent(applicationContext, DataCaptureActivity::class.java)
        startActivity(intent)
    }

    private fun setupCustomToolbar(){
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.storefront_toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.overflowIcon = getDrawable(R.drawable.ic_mat_kebab)
        }
        setSupportActionBar(toolbar)

        var supportActionBar = supportActionBar

        // Find the drawer layout and set up a listener for it
        mDrawerLayout = findViewById(R.id.drawer_layout)
        // Only opening and closing of the drawer are logged as analytics actions. Slides and state
        // changes are ignored.
        mDrawerLayout?.addDrawerListener(object: DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerClosed(drawerView: View) {
                FabricEventLogger.getInstance(applicationContext).logAction("Component - Hamburger menu", "Closed")
            }
            override fun onDrawerOpened(drawerView: View) {
                FabricEventLogger.getInstance(applicationContext).logAction("Component - Hamburger menu", "Shown")
            }
        })

        val navigationView = mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this)

            insertMenuItems(navigationView)

            // A build-time "disabled" flag always removes the option. Otherwise the stored
            // preference decides, and a missing (null) preference keeps the option.
            if(getString(R.string.show_data_capture_menu) == "disabled") {
                removeDataCaptureOption()
            } else {
                // hide data capture if it has been disabled
                val disableDataCapture = DatabaseController(databaseService).getBooleanPreference("disable_data_capture")
                if (disableDataCapture != null && disableDataCapture) {
                    removeDataCaptureOption()
                }
            }

            // This system setting reads "true" only on Firebase Test Lab devices. Elsewhere it is
            // absent, so the comparison is false.
            if (Settings.System.getString(contentResolver, "firebase.test.lab") == "true") {
                // testing on Firebase Test Lab: hide the support and promotions menu items
                val testLabNavigationView = mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)
                listOf<Int>(
                    R.id.drawer_support,
                    R.id.drawer_promotions
                ).forEach {
                    val item = testLabNavigationView?.menu?.findItem(it)

                    item?.isVisible = false
                }
            }

            if(getString(R.string.show_ua_inbox_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.drawer_inbox)?.isVisible = false
            }

            if(getString(R.string.show_manage_account_menu) == "disabled") {
                mDrawerLayout?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.drawer_manage_account)?.isVisible = false
            }

            // Any "Fabric " prefix is stripped first. "6.2.9" is 5 characters, so the title
            // becomes "Version 6.2.9 Build 14050". A version of 10 or more characters would use
            // the short form "v<version> b14050".
            val versionNumber = "6.2.9".replace("Fabric ", "")
            val version = when {
                versionNumber.length < 10 -> "Version $versionNumber Build 14050"
                else -> "v$versionNumber b14050"
            }

            navigationView.menu?.findItem(R.id.drawer_version)?.title = version
        }

        // This value was read after setSupportActionBar, so it reflects the custom toolbar. After
        // the !! check, the next line can use it without a null check.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_mat_burger)

    }

    private fun insertMenuItems(navMenu: NavigationView) {
        //Load in all of the dynamic screens
        val dbController = DatabaseController(databaseService)
        val scres = dbController.dynamicScreens
        for (scr in scres) {
            val icon = R.drawable.ic_mat_star

            val menuItem : MenuItem
            // Every dynamic screen is added with group 0, item id 0 and order 25, so these items
            // share one id.
            menuItem = navMenu.menu.add(0,0,25,scr.menuString)
            menuItem.setIcon(icon)

        }
    }

    companion object {
        internal val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * The platform is added as an extra query parameter. For example, "/more" becomes
         * "/more?platform=android" and "/more?a=1" becomes "/more?a=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url: String): String {
            return if (url.contains("?"))
                "$url&platform=android"
            else
                "$url?platform=android"
        }
    }


}
