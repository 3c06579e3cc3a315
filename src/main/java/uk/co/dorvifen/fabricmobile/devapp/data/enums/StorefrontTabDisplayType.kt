/*
 * How a storefront tab shows its content, chosen per tab by the feed.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class StorefrontTabDisplayType { COVERGRID, MORE, SUBSCRIBE, WEBVIEW }
