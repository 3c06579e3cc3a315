package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import androidx.fragment.app.Fragment

abstract class StorefrontFragment : Fragment() {
    /**
     * Reloads what the page shows; called when the feed has been read again.
     */
    open fun refreshContent() {}
}
