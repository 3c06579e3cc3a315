package uk.co.dorvifen.fabricmobile.devapp.data.models

import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType

/** A product of the store; the price fields are filled in from the store, not the feed. */
data class PurchasableProduct(
    val productSku: String = "",
    val productType: PurchasableProductType? = null,
    var priceTag: String? = null,
    var priceMicros: Long? = null,
    var currencyCode: String? = null,
    val productFriendlyName: String? = null,
    val alias: String? = null,
)

/** [purchaseTime] is in epoch milliseconds. */
data class PurchasedProduct(
    val purchasableProduct: PurchasableProduct = PurchasableProduct(),
    val purchaseTime: Long = 0,
)

data class SubscriptionPage(
    val issuesPublishedPerYear: Int = 0,
)
