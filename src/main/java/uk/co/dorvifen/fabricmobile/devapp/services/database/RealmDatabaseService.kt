/*
 * Implements storage as one Document cached in the companion: read and write run their block under
 * the shared lock, and write saves the whole document after each change. Queries hand out copies,
 * so a caller's edits stay local until an update call. storeFeed swaps in the feed's lists while
 * carrying device state across, and judges change by comparing JSON from before and after.
 * Download records are grouped into batches by queueTime.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

/**
 * The storage service. The Realm library cannot run on this host, so the data is one JSON document in
 * filesDir/database.json. Every instance shares one in-memory copy of it, loaded on first use and written
 * back after each change; all access holds one lock, so download and unzip threads never lose each
 * other's writes. The service needs a Context first (initialise or checkIfInitialised) to find the file.
 */
class RealmDatabaseService : DatabaseServiceInterface {

    /**
     * Every parameter has a default, so Gson builds it through the no-arg constructor, and keys
     * missing from an older file keep these defaults.
     */
    private class Document(
        var tabs: List<StorefrontTab> = emptyList(),
        var issues: MutableList<Issue> = mutableListOf(),
        var contentObjects: List<ContentObject> = emptyList(),
        var products: MutableList<PurchasableProduct> = mutableListOf(),
        var footerItems: List<FooterItem> = emptyList(),
        var dynamicScreens: List<DynamicScreen> = emptyList(),
        var subscriptionPage: SubscriptionPage? = null,
        var purchases: List<PurchasedProduct> = emptyList(),
        var legacyIssues: MutableList<LegacyPdfIssue> = mutableListOf(),
        var downloadRecords: MutableList<DownloadRecord> = mutableListOf(),
        var preferences: MutableMap<String, Boolean> = mutableMapOf(),
        var flexId: String? = null,
        var dsbCredentials: String? = null,
    )

    companion object {
        val TAG = "Fabric." + RealmDatabaseService::class.java.simpleName
        private const val FILE_NAME = "database.json"

        /** Gson for the models: a java.io.File is written as its path (Gson cannot reflect into it on JDK 17). */
        val gson: Gson = GsonBuilder().registerTypeAdapter(File::class.java, object : TypeAdapter<File>() {
            override fun write(out: JsonWriter, value: File?) {
                // A null File is written as JSON null and read back as null.
                out.value(value?.path)
            }

            override fun read(reader: JsonReader): File? =
                if (reader.peek() == JsonToken.NULL) { reader.nextNull(); null } else File(reader.nextString())
        }).create()

        private val lock = Any()
        /**
         * Null until attach runs; while it is null, load answers a fresh empty Document and save
         * writes nothing.
         */
        private var file: File? = null
        /**
         * The cached document, shared by all instances; null means the next load reads the file.
         */
        private var document: Document? = null
    }

    // region Document
    private fun attach(context: Context) {
        val f = File(context.filesDir, FILE_NAME)
        // File compares by path, so the same files folder keeps the cache, while a different one
        // drops it and the next load reads the new file.
        if (f != file) {
            file = f
            document = null
        }
    }

    private fun load(): Document {
        document?.let { return it }
        // No Context given yet: there is no file to read or to keep changes in
        val f = file ?: return Document()
        // A missing file gives an empty Document; unreadable JSON is logged and also starts empty,
        // and the next write replaces that file.
        val loaded = try {
            if (f.exists()) gson.fromJson(f.readText(), Document::class.java) else null
        } catch (e: JsonParseException) {
            Log.e(TAG, "Could not read ${f.path}; starting empty", e)
            null
        }
        return (loaded ?: Document()).also { document = it }
    }

    private fun save(d: Document) {
        val f = file ?: return
        // The JSON goes to database.json.tmp first and is then renamed onto database.json; a
        // failed rename is only logged, and the cached document keeps the change anyway.
        val temp = File(f.path + ".tmp")
        temp.writeText(gson.toJson(d))
        if (!temp.renameTo(f)) Log.e(TAG, "Could not write ${f.path}")
    }

    /**
     * Whatever the block returns leaves the lock, so queries build their copies inside it.
     */
    private fun <T> read(block: (Document) -> T): T = synchronized(lock) { block(load()) }

    /**
     * Loading, changing and saving under one lock keeps two writers from saving over each other's
     * changes; the file is rewritten even when the block changed nothing.
     */
    private fun write(block: (Document) -> Unit) = synchronized(lock) {
        val d = load()
        block(d)
        save(d)
    }

    /**
     * Replaces the first element matching same, or appends: upserting issue "7" into [5, 7, 9]
     * swaps the middle one, while into [5, 9] it gives [5, 9, 7].
     */
    private fun <T> MutableList<T>.upsert(item: T, same: (T) -> Boolean) {
        val index = indexOfFirst(same)
        if (index >= 0) set(index, item) else add(item)
    }

    override fun initialise(context: Context) {
        synchronized(lock) {
            attach(context)
            // Only a missing file is written: the cached or empty document becomes the new file,
            // so after dropDatabase this recreates an empty one.
            if (file?.exists() != true) {
                save(load())
                Log.i(TAG, "Created database ${file?.path}")
            }
        }
    }

    override fun checkIfInitialised(context: Context): Boolean = synchronized(lock) {
        // Also binds this Context, so calling it alone lets later calls find the file.
        attach(context)
        file?.exists() == true
    }

    override fun dropDatabase(context: Context): Boolean = synchronized(lock) {
        attach(context)
        // Answers whether the file was deleted; the cache is reset to empty either way, and no
        // file exists again until the next write or initialise.
        val deleted = file?.delete() == true
        document = Document()
        Log.w(TAG, "Database dropped: $deleted")
        deleted
    }

    override fun dumpDatabase(context: Context) {
        synchronized(lock) {
            attach(context)
            val source = file
            // The copy goes to the app's external files folder, overwriting an earlier dump; it
            // copies the file on disk, not the cache.
            val folder = context.getExternalFilesDir(null)
            if (source == null || !source.exists() || folder == null) {
                Log.e(TAG, "Nothing to dump, or nowhere to dump it")
                return
            }
            val target = source.copyTo(File(folder, FILE_NAME), overwrite = true)
            Log.i(TAG, "Database dumped to ${target.path}")
        }
    }

    override fun storeFeed(tabs: List<StorefrontTab>, issues: List<Issue>, contentObjects: List<ContentObject>,
                           products: List<PurchasableProduct>, footerItems: List<FooterItem>,
                           dynamicScreens: List<DynamicScreen>, subscriptionPage: SubscriptionPage?): Boolean = synchronized(lock) {
        val d = load()
        // The JSON snapshot taken before the merge is what changed is judged against.
        val before = gson.toJson(d)
        // associateBy keeps the last of any duplicate ids or SKUs, so that one lends its state.
        val storedIssues = d.issues.associateBy { it.id }
        val storedProducts = d.products.associateBy { it.productSku }
        d.tabs = tabs.toList()
        // Feed fields win except the device state: if stored issue "42" is owned and DOWNLOADED,
        // the feed's "42" is stored owned and DOWNLOADED with the feed's publishDate. Issues the
        // feed omits are dropped along with their state. New issues are copied so the caller's
        // objects, whose var fields can change, are not shared with the cache.
        d.issues = issues.map { new ->
            storedIssues[new.id]?.let { old ->
                new.copy(downloadStatus = old.downloadStatus, owned = old.owned, legacyRootDirectory = old.legacyRootDirectory,
                        legacyManifestFile = old.legacyManifestFile, lastOpenedPage = old.lastOpenedPage)
            } ?: new.copy()
        }.toMutableList()
        d.contentObjects = contentObjects.toList()
        // Products likewise keep the store's price fields, which the feed never supplies; all
        // other fields come from the feed.
        d.products = products.map { new ->
            storedProducts[new.productSku]?.let { old ->
                new.copy(priceTag = old.priceTag, priceMicros = old.priceMicros, currencyCode = old.currencyCode)
            } ?: new.copy()
        }.toMutableList()
        d.footerItems = footerItems.toList()
        d.dynamicScreens = dynamicScreens.toList()
        d.subscriptionPage = subscriptionPage
        // Storing the same feed twice in a row gives false on the second call, which saves
        // nothing; purchases, preferences, legacy issues and download records are never touched
        // here.
        val changed = gson.toJson(d) != before
        if (changed) save(d)
        changed
    }
    // endregion

    // region Preferences and account
    override fun getBooleanPreference(key: String): Boolean? = read { it.preferences[key] }

    override fun setBooleanPreference(key: String, value: Boolean) = write { it.preferences[key] = value }

    override fun getDsbCredentials(): String? = read { it.dsbCredentials }

    /**
     * Neither value has a setter in the interface; both come only from the stored file.
     */
    override fun getFlexId(): String? = read { it.flexId }
    // endregion

    // region Storefront
    override fun getStorefrontTabs(): List<StorefrontTab> = read { it.tabs.toList() }

    override val dynamicScreens: List<DynamicScreen>
        get() = read { it.dynamicScreens.toList() }

    override val footerItems: List<FooterItem>
        get() = read { it.footerItems.toList() }

    /**
     * Exact, case-sensitive match on the drawer title; the first of any duplicates wins.
     */
    override fun getDynamicScreenForMenuTitle(title: String): DynamicScreen? =
        read { d -> d.dynamicScreens.firstOrNull { it.menuString == title } }

    override fun getSubscriptionPage(): SubscriptionPage? = read { it.subscriptionPage }
    // endregion

    // region Products
    override fun getProducts(): List<PurchasableProduct> = read { d -> d.products.map { it.copy() } }

    override fun getProduct(sku: String?, alias: String?): PurchasableProduct? = read { d ->
        if (sku == null && alias == null) null
        else d.products.firstOrNull { (sku == null || it.productSku == sku) && (alias == null || it.alias == alias) }?.copy()
    }

    /**
     * Matches by SKU, so a product with a new SKU is appended.
     */
    override fun updateProduct(product: PurchasableProduct) = write { d ->
        d.products.upsert(product.copy()) { it.productSku == product.productSku }
    }

    /**
     * The nested product is copied too, since its price fields can change.
     */
    override fun getPurchases(): List<PurchasedProduct> =
        read { d -> d.purchases.map { it.copy(purchasableProduct = it.purchasableProduct.copy()) } }

    /**
     * The whole list is replaced; purchases not passed in are forgotten.
     */
    override fun setPurchases(purchases: List<PurchasedProduct>) = write { d ->
        d.purchases = purchases.map { it.copy(purchasableProduct = it.purchasableProduct.copy()) }
    }
    // endregion

    // region Issues
    override fun getIssues(ids: List<String>?, special: Boolean?, shouldOnlyFetchOwnedIssues: Boolean, free: Boolean?,
                           publishDateLessThan: Long?, publishDateGreaterThan: Long?, sortField: String?,
                           sortAscending: Boolean?, limit: Int?, downloadStatuses: List<Issue.DownloadStatus>?): List<Issue> = read { d ->
        var issues = d.issues.filter {
            (ids == null || it.id in ids) && (special == null || it.special == special) &&
                    (!shouldOnlyFetchOwnedIssues || it.owned) && (free == null || it.free == free) &&
                    (publishDateLessThan == null || it.publishDate < publishDateLessThan) &&
                    (publishDateGreaterThan == null || it.publishDate > publishDateGreaterThan) &&
                    (downloadStatuses == null || it.downloadStatus in downloadStatuses)
        }
        // Only "publishDate" sorts, descending unless sortAscending is true; any other field is
        // logged and leaves the stored order. limit is applied after this, so limit 3 with
        // publishDate gives the three newest. The date bounds are strict: publishDateLessThan 1000
        // drops an issue published at 1000.
        when (sortField) {
            null -> {}
            "publishDate" -> issues = if (sortAscending == true) issues.sortedBy { it.publishDate } else issues.sortedByDescending { it.publishDate }
            else -> Log.w(TAG, "Cannot sort issues by '$sortField'")
        }
        (if (limit != null) issues.take(limit) else issues).map { it.copy() }
    }

    /**
     * Both ids null answers null; a legacyIssueId alone finds an issue by its legacy id.
     */
    override fun getIssue(issueId: String?, legacyIssueId: String?): Issue? = read { d ->
        if (issueId == null && legacyIssueId == null) null
        else d.issues.firstOrNull { (issueId == null || it.id == issueId) && (legacyIssueId == null || it.legacyIssueId == legacyIssueId) }?.copy()
    }

    /**
     * Matches by id; an unknown id is appended, so this also adds issues.
     */
    override fun updateIssue(issue: Issue) = write { d -> d.issues.upsert(issue.copy()) { it.id == issue.id } }

    override fun getContentObject(id: String): ContentObject? = read { d -> d.contentObjects.firstOrNull { it.id == id } }
    // endregion

    // region Legacy issues
    override fun getLegacyIssue(id: String): LegacyPdfIssue? = read { d -> d.legacyIssues.firstOrNull { it.id == id } }

    override fun addLegacyIssue(issue: LegacyPdfIssue) = write { d -> d.legacyIssues.upsert(issue) { it.id == issue.id } }

    /**
     * Removes every legacy issue with that id; an unknown id changes nothing, but the file is
     * still rewritten.
     */
    override fun deleteLegacyIssue(id: String) = write { d -> d.legacyIssues.removeAll { it.id == id } }
    // endregion

    // region Download records
    private fun records(filter: (DownloadRecord) -> Boolean): List<DownloadRecord> =
        read { d -> d.downloadRecords.filter(filter).map { it.copy() } }

    /**
     * Appends without checking the id; updateDownloadRecord is the call that replaces by id.
     */
    override fun addDownloadRecord(record: DownloadRecord) = write { it.downloadRecords.add(record.copy()) }

    override fun updateDownloadRecord(record: DownloadRecord) = write { d ->
        d.downloadRecords.upsert(record.copy()) { it.id == record.id }
    }

    override fun getDownloadRecord(id: String): DownloadRecord? = records { it.id == id }.firstOrNull()

    /**
     * A record whose downloadId is still null never matches.
     */
    override fun getDownloadRecordsForDownloadId(downloadId: Long): List<DownloadRecord> = records { it.downloadId == downloadId }

    override fun getDownloadRecordsForContentObject(contentObjectId: String, status: DownloadRecordStatus?): List<DownloadRecord> =
        records { it.contentObjectId == contentObjectId && (status == null || it.downloadStatus == status) }

    /**
     * Several records can share one downloadId, hence distinct; records without a downloadId are
     * skipped.
     */
    override fun getDownloadIds(statuses: List<DownloadRecordStatus>): List<String> =
        records { it.downloadStatus in statuses }.mapNotNull { it.downloadId?.toString() }.distinct()

    override fun getNextBatchOfQueuedDownloads(): List<DownloadRecord> {
        val queued = records { it.downloadStatus == DownloadRecordStatus.QUEUED }
        // Queue times 100, 100 and 250 give the two records queued at 100; with no queued record
        // the answer is an empty list.
        val oldest = queued.minOfOrNull { it.queueTime } ?: return emptyList()
        return queued.filter { it.queueTime == oldest }
    }

    override fun getRemainingDownloadsForBatch(queueTime: Long): List<DownloadRecord> = records {
        // A record still QUEUED, DOWNLOADING, UNZIPPING or CANCELLING counts as remaining.
        it.queueTime == queueTime &&
                it.downloadStatus !in listOf(DownloadRecordStatus.DOWNLOADED, DownloadRecordStatus.FAILED, DownloadRecordStatus.CANCELLED)
    }

    override fun getDownloadsForBatch(queueTime: Long): List<DownloadRecord> = records { it.queueTime == queueTime }

    override fun getFailedDownloadsForBatch(queueTime: Long): List<DownloadRecord> =
        records { it.queueTime == queueTime && it.downloadStatus == DownloadRecordStatus.FAILED }
    // endregion
}
