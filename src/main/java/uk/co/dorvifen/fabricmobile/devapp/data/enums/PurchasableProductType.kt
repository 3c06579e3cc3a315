/*
 * Kinds of store product, with a case-insensitive lookup that answers null for unknown names.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class PurchasableProductType {
    INAPPPURCHASE, SUBSCRIPTION;

    companion object {
        fun fromString(s: String): PurchasableProductType? = entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
    }
}
