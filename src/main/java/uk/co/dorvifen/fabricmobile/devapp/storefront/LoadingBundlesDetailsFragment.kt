/*
 * A loading dialog whose message is the loading_bundle_details string; newInstance takes no
 * arguments.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import uk.co.dorvifen.fabricmobile.devapp.R

class LoadingBundlesDetailsFragment : LoadingDialogFragment(R.string.loading_bundle_details) {
    companion object {
        fun newInstance() = LoadingBundlesDetailsFragment()
    }
}
