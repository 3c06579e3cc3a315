package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.urbanairship.richpush.RichPushInbox
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class StorefrontActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener, RichPushInbox.Listener {

    private var ignorePurchasingSnackbars = false

    internal var isActivelySubscribed = false

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    /**
     * Parses the passed intent to see if it is a third party offer intent.
     * A "thirdPartyCode" String intent extra MUST be provided.
     */
    private fun parseThirdPartyOffer(intent: Intent) {

        // Without the extra, nothing is shown and no loader is created.
        if (!intent.hasExtra("thirdPartyCode")) {
            Log.e(TAG, "Cannot parse third party offer: No offer code in intent")
            return
        }

        val code = intent.getStringExtra("thirdPartyCode")

        showThirdPartyOffer(code)
    }

    /**
     * Shows the third party offer for the passed code. This has to first check if there is any
     * valid product matching that code, check the user does not have an existing subscription and
     * then fetching product information to show to the user.
     */
    private fun showThirdPartyOffer(code: String) {
        // The loader is shown before the subscription check and dismissed on every outcome.
        val loader = LoadingBundlesDetailsFragment.newInstance()
        loader.show(supportFragmentManager, "fragname")

        // Active subscribers are turned away before any product lookup is started.
        val userHasAnyActiveSubscription = isActivelySubscribed

        if (userHasAnyActiveSubscription) {
            showSnackbar(getString(R.string.third_party_offer_already_subscribed_error), 0)
            loader.dismiss()
        } else {

            // The product lookup runs on a worker thread. A SKU matches only if the code appears
            // as a whole dot-delimited segment: "abc" matches "x.abc.monthly" but not
            // "x.abcd.monthly". The first matching subscription wins.
            thread {
                // We go through the products we already have configured and find the offer
                // by checking if their product.productSku CONTAINS our code
                val wantedProduct = databaseService.products
                        .firstOrNull { product ->
                            product.productType == PurchasableProductType.SUBSCRIPTION &&
                                    product.productSku.contains(".$code.")
                        }

                // Every early exit dismisses the loader, so no path leaves it on screen.
                if (wantedProduct == null) {
                    showSnackbar("Sorry, this offer is not available")
                    loader.dismiss()
                    return@thread
                }

                // The offer screen opens only when both priceTag and priceMicros are present.
                if (wantedProduct.priceTag == null) {
                    showSnackbar("Sorry, this offer is not currently available")
                    loader.dismiss()
                    return@thread
                }

                if (wantedProduct.priceMicros == null) {
                    showSnackbar("Sorry, but this offer is not currently available")
                    loader.dismiss()
                    return@thread
                }

                // suppress purchasing snackbars from now on
                ignorePurchasingSnackbars = true

                Log.i(TAG, "Going to show $code third party offer. Price: ${wantedProduct.priceTag}.")

                // go to third party offer screen if we finally know its details
                val showThirdPartyOffer = Intent(applicationContext, ThirdPartyOfferActivity::class.java)
                showThirdPartyOffer.putExtra("thirdPartyCode", code)
                startActivity(showThirdPartyOffer)

                loader.dismiss()
            }

        }
    }

    companion object {

        /**
         * Gives "Fabric.StorefrontActivity".
         */
        private val TAG = "Fabric." + StorefrontActivity::class.java.simpleName

        /**
         * Mutates a url provided to make it also have the "platform=android" tracking parameter.
         */
        fun mutateMoreFromUsUrl(url: String): String {
            var formattedUrl = url
            // A query string gets the parameter appended: "a?x=1" becomes
            // "a?x=1&platform=android", and "a" becomes "a?platform=android".
            if (formattedUrl.contains("?")) {
                formattedUrl += "&platform=android"
            } else {
                formattedUrl += "?platform=android"
            }
            return formattedUrl
        }
    }

}
