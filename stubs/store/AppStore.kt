// Stand-in for the app store's billing service, which is not part of this app. It prices the SKUs
// of its catalogue (store/catalogue.json on the class path), owns nothing and answers every
// purchase unpaid. Only test code sets `paid`; then a purchase succeeds and the SKU is owned.
package store

import com.google.gson.Gson
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AppStore {

    class Price(val sku: String, val priceMicros: Long, val currencyCode: String) {
        val priceTag: String
            get() = NumberFormat.getCurrencyInstance(Locale.getDefault())
                    .apply { currency = Currency.getInstance(currencyCode) }
                    .format(BigDecimal(priceMicros).divide(BigDecimal(1_000_000)))
    }

    var paid = false

    /** SKU to purchase time in epoch milliseconds. */
    private val owned = ConcurrentHashMap<String, Long>()

    private val catalogue: Map<String, Price>? by lazy {
        runCatching {
            AppStore::class.java.getResourceAsStream("/store/catalogue.json")!!.reader().use {
                Gson().fromJson(it, Array<Price>::class.java).associateBy { price -> price.sku }
            }
        }.getOrNull()
    }

    /** The prices of those SKUs the catalogue holds, or null when the store cannot answer. */
    fun prices(skus: List<String>): Map<String, Price>? = catalogue?.filterKeys { it in skus }

    fun purchases(): Map<String, Long> = HashMap(owned)

    /** Whether the purchase went through: never unless paid, and only for a catalogue SKU. */
    fun purchase(sku: String): Boolean {
        if (!paid || catalogue?.containsKey(sku) != true) return false
        owned.putIfAbsent(sku, System.currentTimeMillis())
        return true
    }
}
