/*
 * Turns an already-split deep link path into an Intent for StorefrontActivity, with one builder
 * per link family: web paths, subscription purchases by SKU, manager offers, APS links and Fabric
 * links. Each builder starts from a storefront intent with FLAG_ACTIVITY_CLEAR_TOP, uses the first
 * path segment to pick a case, and sets an action string plus extras for the storefront to read;
 * later segments carry IDs. A null, empty or unknown path still yields the plain storefront
 * intent, so a builder's result can always be launched. openOneLink is different: it pulls a
 * nested deep link out of a OneLink URL's af_dp query parameter so the caller can route it again.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import java.net.URLDecoder

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

class IntentHelper {

    companion object {
        /**
         * Log tag, built once as "Fabric." plus the class's simple name, giving
         * "Fabric.IntentHelper".
         */
        val TAG = IntentHelper::class.java.simpleName
            .let {
                "Fabric.$it"
            }

        const val LMA_THE_MANAGER_UNLOCK_ALL = "lmaTheManagerUnlockAll"
    }

    /**
     * Maps a web path such as ["issue", "42"] to a storefront intent. "home", an unknown first
     * segment, or "issue" with no ID all leave the intent with no action or extras.
     */
    fun openStorefrontFromWebPath(context: Context, path: List<String>? = null): Intent {
        val intent = Intent(context, StorefrontActivity::class.java).apply {
            // With CLEAR_TOP, Android finishes any activities above an existing StorefrontActivity
            // in the task and delivers this intent to it, rather than stacking a second
            // storefront.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        if (path != null && !path.isEmpty()) {
            when (path.first()) {

                "home" -> {} // Home leaves the intent unchanged

                "subscribe" -> {
                    intent.apply {
                        action = "switchTab"
                        putExtra("tabTitle", "Subscribe")
                    }
                }

                "more" -> {
                    intent.apply {
                        action = "switchTab"
                        putExtra("tabTitle", "More")
                    }
                }

                "issue" -> {
                    // The ID is the second segment, so a bare ["issue"] is skipped rather than
                    // failing on path[1].
                    if (path.size > 1){
                        intent.apply {
                            action = "issueDeeplink"
                            putExtra("issueId", path[1])
                        }
                    }
                }

            }
        }
        return intent
    }

    /**
     * Treats the first segment as a SKU and asks the local database what kind of product it is, so
     * that the storefront gets the matching purchase action.
     */
    fun openStorefrontBuySubscription(context: Context, path: List<String>? = null): Intent {
        val intent = Intent(context, StorefrontActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        if (path != null && !path.isEmpty()) {
            path.first().let { sku ->

                val product = DatabaseController(RealmDatabaseService()).getProduct(sku)

                product?.productType?.let { productType ->
                    when(productType) {

                            // Both branches pass the SKU on unchanged, and only the action
                            // differs. For example, a SKU stored as INAPPPURCHASE gives action
                            // "purchaseBundle" with the extra sku.
                            PurchasableProductType.INAPPPURCHASE -> {
                                intent.apply {
                                    action = "purchaseBundle"
                                    putExtra("sku", sku)
                                }
                            }

                            PurchasableProductType.SUBSCRIPTION -> {
                                intent.apply {
                                    action = "purchaseSubscription"
                                    putExtra("sku", sku)
                                }
                            }
                    }
                }
            }
        }
        return intent
    }

    /**
     * Handles offer links of the form action/<command>/<alias>. The command picks a special popup
     * or an unlock, and the alias is passed on as an extra.
     */
    fun openTheManagerStorefrontLink(context: Context, path: List<String>? = null): Intent {
        if ("com.magazinecloner.yourhome" != "lma.themanager") {
            Log.e(TAG, "Bundle ID not authorised to view this offer")
            return Intent(context, StorefrontActivity::class.java).also {
                it.apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
        }

        val intent = Intent(context, StorefrontActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (path != null && !path.isEmpty()) {
           when (path.first()) {

                "unlocksub" -> { // Show the special subscription popup
                    // unlocksub and unlockissue need an alias in the second segment, and without
                    // one the intent stays plain; unlockall needs no alias.
                    if (path.size > 1) {
                        intent.apply {
                            action = "specialSubscriptionPopup"
                            putExtra("specialSubscriptionAlias", path[1])
                        }
                    }
                }

                "unlockissue" -> {
                    Log.i(TAG, "LMA Link: Unlock issue")
                    if (path.size > 1) {
                        intent.apply {
                            action = "unlockSingle"
                            putExtra("specialIapAlias", path[1])
                        }
                    }
                }

               "unlockall" -> {
                   Log.i(TAG, "LMA Link: Unlock all issues")
                   intent.apply {
                       action = "unlockAllIssues"
                   }
               }

                else -> {
                    // An unknown command is logged, and the plain storefront intent is still
                    // returned.
                    Log.e(TAG, "Unhandled storefront link: " + path.first())
                }

            }
        }

        return intent
    }

    /**
     * Maps APS links, whose first segment is a short code. Several codes share actions with the
     * other builders: "subs" and "mfs" open the same tabs as "subscribe" and "more", and "ms"
     * opens the Library tab as the Fabric "ms" code does.
     */
    fun openStorefrontApsLink(context: Context, path: List<String>? = null): Intent {
        val intent = Intent(context, StorefrontActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        if (path != null && !path.isEmpty()) {
            when (path.first()) {

                "subs" -> {
                   intent.apply {
                       action = "switchTab"
                       putExtra("tabTitle", "Subscribe")
                   }
               }

                "mfs" -> {
                    intent.apply {
                        action = "switchTab"
                        putExtra("tabTitle", "More")
                    }
                }

                "pginissue" -> {
                    // Worked example: ["pginissue", "x", "123", "page", "5"] has size 5, so
                    // issueId is "123" (index 2) and pageInIssue is "5" (index 4). Indexes 1 and 3
                    // are never read, and a path of four or fewer segments leaves the intent
                    // plain.
                    if (path.size > 4) {
                        intent.apply {
                            action = "issueDeeplink"
                            putExtra("issueId", path[2])
                            putExtra("pageInIssue", path[4])
                        }
                    }
                }

                "se" -> {
                    intent.apply {
                        action = "broadcastFilterChangeTab"
                        // The filter value comes from a string resource, so it follows the app's
                        // localised label for the specials filter.
                        putExtra("filter", context.getString(R.string.library_screen_issue_filter_specials))
                    }
                }

                "backissues", "cyc" -> {
                    intent.action = "cycPopup"
                }

                "cyse" -> {
                    intent.action = "cysePopup"
                }

                "1yearbundle" -> {
                    intent.action = "bibPopup"
                }

                "ms" -> {
                    intent.apply {
                        action = "switchTab"
                        putExtra("tabTitle", "Library")
                    }
                }

                "weba" -> { // Open the library dynamic screen
                    intent.apply {
                        action = "openDynamicScreen"
                        putExtra("dynamicScreenID", "library")
                    }
                }

                "dc" -> {
                    intent.action = "showDatacapture"
                }

                "inc", "rate" -> {
                    // These codes are recognised but set no action, so the user lands on the plain
                    // storefront.
                    Log.e(TAG, "Recognised, but unsupported storefront link: " + path.first())
                }

                else -> {
                    Log.e(TAG, "Unhandled storefront link: " + path.first())
                }
            }
        }
        return intent
    }

    /**
     * Maps Fabric goto links. "marketing" and "specialfeature" read their target from the second
     * segment, and the other codes act on the first segment alone.
     */
    fun openStorefrontFabricLink(context: Context, path: List<String>? = null): Intent {
        val intent = Intent(context, StorefrontActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        if (path != null && !path.isEmpty()) {
            when (path.first()) {

                "marketing" -> {

                    if (path.size > 1) {

                        // The second segment is matched against the marketing aliases. For
                        // instance, ["marketing", "backissuebundle"] gives action "bibPopup", and
                        // an unknown alias is logged and leaves the intent plain.
                        path[1].let { marketingAlias ->

                            when (marketingAlias) {

                                "subscription" -> {
                                    intent.apply {
                                        action = "switchTab"
                                        putExtra("tabTitle", "Subscribe")
                                    }
                                }

                                "more" -> {
                                    intent.apply {
                                        action = "switchTab"
                                        putExtra("tabTitle", "More")
                                    }
                                }

                                "completeyourcollection", "backissues" -> {
                                    intent.action = "cycPopup"
                                }

                                "completeyourspecials" -> {
                                    intent.action = "cysePopup"
                                }

                                "backissuebundle" -> {
                                    intent.action = "bibPopup"
                                }

                                else -> {
                                    Log.e(TAG, "Unhandled marketing storefront link: " + path.first())
                                }
                            }
                        }
                    }
                }

                "voda" -> {
                    intent.apply {
                        action = "thirdPartyOffer"
                        // The extra carries the first segment itself, which in this branch is
                        // always "voda".
                        putExtra("thirdPartyCode", path.first())
                    }
                }

                "specialfeature" -> { // Open a dynamic screen by its ID
                    if (path.size > 1) {
                        // Any second segment is passed through as the dynamic screen ID. For
                        // example, ["specialfeature", "library"] opens the same screen as the APS
                        // "weba" code.
                        path[1].let { specialFeatureID ->
                            intent.apply {
                                action = "openDynamicScreen"
                                putExtra("dynamicScreenID", specialFeatureID)
                            }
                        }
                    }
                }

                "ms" -> {
                    intent.apply {
                        action = "switchTab"
                        putExtra("tabTitle", "Library")
                    }
                }

                else -> {
                    Log.e(TAG, "Unhandled storefront link: " + path.first())
                }

            }
        }
        return intent
    }



    fun openOneLink(fullUri: Uri): Uri? {
        fullUri.host?.let { host ->
            return fullUri.toString().split(host).last().substringAfter("?").split("&").map { it.split("=")[0] to it.substringAfter("=", "") }.toMap()
                    .get("af_dp")?.let { deeplink ->
                    return Uri.parse(URLDecoder.decode(deeplink, "UTF-8"))
                }
        }
        // Reached only when the URI has no host, because both returns inside the let leave the
        // function.
        return null
    }
}
