/*
 * One storefront tab from the feed; with no display type given it defaults to WEBVIEW.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType

data class StorefrontTab(
    val title: String = "",
    val displayType: StorefrontTabDisplayType = StorefrontTabDisplayType.WEBVIEW,
    val url: String? = null,
)
