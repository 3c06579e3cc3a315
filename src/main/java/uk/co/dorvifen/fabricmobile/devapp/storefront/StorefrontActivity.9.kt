package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.urbanairship.richpush.RichPushInbox
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class StorefrontActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    /**
     * Every DatabaseController in this class is built around this one service instance.
     */
    private val databaseService : DatabaseServiceInterface = RealmDatabaseService()
    /**
     * When true, the BIB bundle is refused with an already-subscribed message.
     */
    private var isActivelySubscribed = false

    companion object {
        val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Appends platform=android as the first or an additional query parameter, e.g. "page"
         * becomes "page?platform=android" and "page?x=1" becomes "page?x=1&platform=android".
         */
        fun mutateMoreFromUsUrl(url: String) : String {
            // Adds the platform parameter to the URL
            if(url.contains("?")){ // If there are already params  in the URL
                // Append it as another one
                return url + "&platform=android"
            } else { // If there are no params in the URL
                // Add it as the first one
                return  url + "?platform=android"
            }
        }
    }

    private fun requestExternalStoragePermission() {

        Log.d(TAG, "Displaying external permission rationale to provide additional context.")
        // Provide an additional rationale to the user.
        val view = findViewById<View>(android.R.id.content)
        // LENGTH_INDEFINITE keeps the rationale on screen until the user acts on it or it is
        // replaced.
        Snackbar.make(view, R.string.permission_rationale_external_storage,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_settings_ok) {
                    // The permission request is sent only when the snackbar action is tapped; its
                    // result comes back to onRequestPermissionsResult with request code 9001.
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            9001)
                }
                .show()
    }

    /**
     * Show a snackbar informing user why she should allow the requested permissions in the settings
     * screen, with a button to open settings page.
     */
    private fun requestSettingsScreenPermissions() {
        Log.d(TAG, "requestSettingsScreenPermissions()")
        val view = findViewById<View>(android.R.id.content)
        Snackbar.make(view,
                R.string.permission_rationale_external_storage_settings,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_settings_screen) { openPermissionsSettings() }
                .show()
    }

    /**
     * Open application details page, so user can change the preference.
     */
    private fun openPermissionsSettings() {

        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package:" URI naming this app makes the settings screen open this app's own details
        // page.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Loads bundle details on a background thread behind a loading dialog; every exit path,
     * including success, dismisses that dialog.
     */
    internal fun showBundleDialog(bundle: IssueBundle)
    {
        val dialogFragment = LoadingBundlesDetailsFragment.newInstance()

        val fm = supportFragmentManager
        dialogFragment.show(fm, "fragname")

        thread {

            Log.i(TAG, "Gathering bundle dialog details")
            Log.i(TAG, "- Bundle: $bundle")

            // Get the product for the bundle
            val product = purchaserHelper.getProductForBundle(bundle, true)

            if (product == null){
                Log.e(TAG, "- Cannot show bundle; no product for bundle $bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_from_carousel))
                dialogFragment.dismiss()
                return@thread
            }
            Log.i(TAG, "- Product: ${product.productSku}")

            // Check if product has already been bought
            val purchases : List<PurchasedProduct> = DatabaseController(databaseService).getPurchases()

            // A bundle whose SKU already appears among the purchases is never offered again.
            if (purchases.isNotEmpty()) {
                val purchasesMap = purchases.filter {
                    it.purchasableProduct.productSku == product.productSku
                }

                if (purchasesMap.isNotEmpty())
                {
                    Log.e(TAG, "- Cannot show bundle; product already purchased.")
                    showSnackbar(getString(R.string.purchasing_bundle_error_already_purchased))

                    dialogFragment.dismiss()
                    return@thread
                }

            }

            // Determine price
            if (product.priceTag == null)
            {
                Log.e(TAG, "- Cannot show bundle; no pricetag for bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_pricetag_null))

                dialogFragment.dismiss()
                return@thread
            }

            // Prices are held in micros, a millionth of a currency unit, and are divided by
            // 1000000 below before display.
            val priceInMicros = product.priceMicros
            if (priceInMicros == null)
            {
                Log.e(TAG, "- Cannot show bundle; no price micros for bundle")
                showSnackbar(getString(R.string.purchasing_bundle_error_price_micros_null))
                dialogFragment.dismiss()
                return@thread
            }

            Log.i(TAG, "- Showing bundle info for ${product.productSku}")

            val issues : List<Issue> = purchaserHelper.getIssuesForBundleOffer(bundle)
            var descriptionArray: Array<String> = emptyArray() // The description's format arguments
            var descriptionId : Int =0 // The actual String ID for the correct description
            val thumbs = ArrayList<String>()
            val bundleName: String
            val currencyCode = product.currencyCode

            // Calculate the 'actual' value of the issues in the bundle
            val actualBIBAmount = getTotalIssuePrice(issues)

            // Depending on the bundle, we must get the 'savings' value and the issue count value
            when(bundle)
            {
                // Bundles other than these three reach BundleActivity with an empty title, no
                // format arguments and description id 0.
                IssueBundle.BIB -> // Back issues bundle
                {
                    bundleName = "Back Issue Bundle"

                    val currentEndTime = System.currentTimeMillis()
                    val calendar = Calendar.getInstance()
                    calendar.setTimeInMillis(currentEndTime)
                    calendar.add(Calendar.YEAR, -1)
                    val yearAgo = calendar.getTimeInMillis() / 1000

                    // Get the year subscription page for the 'issues per year' count
                    val subPage : SubscriptionPage? = DatabaseController(databaseService).getSubscriptionPage()
                    // The subscription page's count wins; only a missing page or a zero count
                    // falls back to counting non-special issues published within the past year.
                    var issuesPerYear :Int = 0

                    if (subPage != null)
                    {
                        issuesPerYear = subPage.issuesPublishedPerYear
                    }

                    // If the working issuesPerYear is 0, it must be set from the past year of issues
                    if (issuesPerYear==0)
                    {
                        issuesPerYear = DatabaseController(databaseService).getIssues(
                            special = false,
                            publishDateLessThan = currentEndTime,
                            publishDateGreaterThan = yearAgo
                        ).count()

                    }

                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))
                    // Check if currently subscribed, should not show bundle with no 'savings'
                    if (isActivelySubscribed)
                    {
                        // Show Banner notification with current subscription message
                        showSnackbar(getString(R.string.purchasing_bundle_error_already_subscribed))
                        // Reached only for BIB; subscribers are refused here after the issue count
                        // has already been worked out.
                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; currently a subscriber")
                        return@thread
                    }

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault())
                    // Currency.getInstance throws for a code it does not recognise, and that
                    // exception would be raised on this background thread.
                    format.currency = Currency.getInstance(currencyCode)

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issuesPerYear * 2).toString(),   // two years worth of back issues, 24 for example, starts at argument 0
                            (issuesPerYear).toString(),// 12 back issues included
                            format.format(actualBIBAmount.add(theBundlePriceAmount)),        // the cover price, starts at argument 2
                            format.format(theBundlePriceAmount)         // the bundle price starts at argument 3
                    )
                    // And the description ID is obtained
                    descriptionId=R.string.annual_bundle_text


                }
                IssueBundle.CYC -> // Complete your collection
                {
                    bundleName = "Complete Your Collection"
                    // This check must come before the savings calculation, which divides by this
                    // total and would throw on zero.
                    if (actualBIBAmount == BigDecimal.ZERO)
                    {
                        Log.e(TAG, "- Cannot show bundle; total price of issues comes to zero")
                        showSnackbar(getString(R.string.purchasing_bundle_error_price_zero))
                        dialogFragment.dismiss()
                        return@thread
                    }

                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault())
                    format.currency = Currency.getInstance(currencyCode)

                    // Calculate the number the savings and clean it up
                    val savings = actualBIBAmount.subtract(theBundlePriceAmount).divide(actualBIBAmount,2,RoundingMode.DOWN).setScale(2).multiply(BigDecimal(100)).setScale(0)

                    // ensures savings are positive
                    if (savings.toDouble() < 0)
                    {
                        // A bundle priced above the issues' total gives a negative percentage,
                        // e.g. 10.00 against 12.00 gives -20, so it is rejected.
                        showSnackbar(getString(R.string.purchasing_bundle_error_negative_value))

                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; savings is negative")
                        return@thread
                    }

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issues.size).toString(),    // %1 - for issue count (18 etc.)
                            savings.toString(),          // %2 - for savings
                            format.format(actualBIBAmount),       // %3 - Actual value
                            format.format(theBundlePriceAmount)  // %4 - bundle price
                    )

                    // And the description ID is obtained
                    descriptionId=R.string.complete_your_collection_text

                }
                IssueBundle.CYSE -> // Complete your Special Edition
                {
                    bundleName = "Complete Your Special Editions"
                    if (actualBIBAmount == BigDecimal.ZERO)
                    {
                        Log.e(TAG, "- Cannot show bundle; total price of issues comes to zero")
                        showSnackbar(getString(R.string.purchasing_bundle_error_price_zero))
                        dialogFragment.dismiss()
                        return@thread
                    }
                    //Convert the micros of price to a BigDecimal. No rounding currently.
                    val theBundlePriceAmount = BigDecimal(priceInMicros).divide(BigDecimal(1000000))

                    // Create a number formatter for the local currency
                    val format = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault())
                    format.currency = Currency.getInstance(currencyCode)

                    // Calculate the number the savings and clean it up
                    val savings = actualBIBAmount.subtract(theBundlePriceAmount).divide(actualBIBAmount,2,RoundingMode.DOWN).setScale(2).multiply(BigDecimal(100)).setScale(0)

                    // ensures savings are positive
                    if (savings.toDouble() < 0)
                    {
                        showSnackbar(getString(R.string.purchasing_bundle_error_negative_value))
                        dialogFragment.dismiss()
                        Log.e(TAG, "- Cannot show bundle; savings is negative")
                        return@thread
                    }

                    // The descriptionArray holds the description's format arguments
                    descriptionArray = arrayOf(
                            (issues.size).toString(),    // %1 - for issue count (18 etc.)
                            savings.toString(),          // %2 - for savings
                            format.format(actualBIBAmount),       // %3 - Actual value
                            format.format(theBundlePriceAmount)  // %4 - bundle price
                    )

                    // And the description ID is obtained
                    descriptionId=R.string.complete_your_specials_text
                }
                else -> bundleName = ""
            }

            // Get the thumbnails of the bundle issues, if there are not enough, add the latest issue thumb

            for (issue in issues)
            {
                // At most five cover thumbnails are collected; issues with no content object or an
                // empty thumbnail add nothing.
                if(thumbs.size < 5) {
                    // Get each covers thumbnail from the database
                    val issueContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(issue.id)

                    val cachedCoverURL: String? = issueContentObject?.thumbnail
                    if (cachedCoverURL != null && cachedCoverURL.isNotEmpty()) {
                        thumbs.add(cachedCoverURL)
                    }
                }
            }
            if (thumbs.size == 0 ){ // If there are no local thumbnails get the 1st thumb from latest issue
                // Used only when no bundle issue gave a thumbnail; takes the first free issue when
                // sorted by publishDate.
                val latestIssue : Issue? = DatabaseController(databaseService).getIssues(free=true, sortField="publishDate").firstOrNull()

                if (latestIssue != null){
                    val issueContentObject: ContentObject? = DatabaseController(databaseService).getContentObject(latestIssue.id)

                    val cachedCoverURL: String? = issueContentObject?.thumbnail
                    if (cachedCoverURL != null){
                        thumbs.add(cachedCoverURL)
                    }
                }
            }
            // Pads 1 thumbnail to 3 and 2 thumbnails to 4 by repeating the first; lists of 0, 3, 4
            // or 5 are left as they are.
            if (thumbs.size in 1..2){ // If there are only 1 or 2 local thumbnails add the 1st one twice more
                thumbs.add(thumbs[0])
                thumbs.add(thumbs[0])
            }



            Log.i(TAG, "Showing ${bundle.toString()} bundle. Price: ${product.priceTag}. Issues: ${issues.size}")

            val intent = Intent(applicationContext, BundleActivity::class.java).apply {
                        putExtra("Title",bundleName)
                        // The arguments are passed with descriptionId so they can fill the chosen
                        // string's placeholders in order.
                        putExtra("Stringargs", descriptionArray)
                        putExtra("DescriptionStringId", descriptionId)
                        putExtra("thumbs",thumbs.toTypedArray())
                        putExtra("ButtonText","Buy Now")
                        putExtra("SKU", product.productSku)
                        // True only for subscription products; every other product type is sent as
                        // false.
                        putExtra("IsSub", product.productType == PurchasableProductType.SUBSCRIPTION)
                    }

            startActivity(intent)

            dialogFragment.dismiss()
        }
    }

    /**
     * Issues with no SKU are skipped, and a missing product or missing micros adds zero, so an
     * empty list totals zero.
     */
    private fun getTotalIssuePrice(issues: List<Issue>): BigDecimal
    {
        var total = BigDecimal.ZERO
        for (issue in issues)
        {
            val productSku = issue.productSku

            if (productSku != null)
            {
                val product : PurchasableProduct? = DatabaseController(databaseService).getProduct(productSku)

                val priceInMicros = product?.priceMicros ?: 0L
                total += BigDecimal.valueOf(priceInMicros)
            }
        }
        // Dividing by 10^6 always terminates, so this unbounded divide never throws, e.g. 3 issues
        // at 3990000 micros give 11.97.
        return total.divide(BigDecimal(1000000))
    }
}
