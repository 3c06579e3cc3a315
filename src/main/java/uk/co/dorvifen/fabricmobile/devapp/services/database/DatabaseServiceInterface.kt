/*
 * Lists every storage call the app makes; DatabaseController delegates all of them to a service
 * such as RealmDatabaseService. The feed enters through storeFeed, device state through the update
 * and set calls, and download progress through download records, which form batches by their
 * shared queueTime. Optional parameters left null mean no filter.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.database

import android.content.Context
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DynamicScreen
import uk.co.dorvifen.fabricmobile.devapp.data.models.FooterItem
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasableProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.PurchasedProduct
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.data.models.SubscriptionPage
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue

/**
 * The storage API. Queries answer copies: change a copy and write it back with the matching update call.
 */
interface DatabaseServiceInterface {
    /**
     * Binds the service to the app's storage for this Context; the other calls need it first.
     */
    fun initialise(context: Context)
    fun checkIfInitialised(context: Context): Boolean
    fun dropDatabase(context: Context): Boolean
    fun dumpDatabase(context: Context)

    /** Stores what the feed holds, keeping each stored issue's and product's device state; answers whether anything changed. */
    fun storeFeed(tabs: List<StorefrontTab>, issues: List<Issue>, contentObjects: List<ContentObject>,
                  products: List<PurchasableProduct>, footerItems: List<FooterItem>,
                  dynamicScreens: List<DynamicScreen>, subscriptionPage: SubscriptionPage?): Boolean

    /**
     * Null when the key was never set.
     */
    fun getBooleanPreference(key: String): Boolean?
    fun setBooleanPreference(key: String, value: Boolean)

    /**
     * Null when no subscriber account is stored.
     */
    fun getDsbCredentials(): String?
    fun getFlexId(): String?

    fun getStorefrontTabs(): List<StorefrontTab>
    /**
     * Properties rather than calls, yet each read fetches the current list anew.
     */
    val dynamicScreens: List<DynamicScreen>
    val footerItems: List<FooterItem>
    fun getDynamicScreenForMenuTitle(title: String): DynamicScreen?
    fun getSubscriptionPage(): SubscriptionPage?

    fun getProducts(): List<PurchasableProduct>
    /**
     * With both null the answer is null; with both given, a product must match both.
     */
    fun getProduct(sku: String? = null, alias: String? = null): PurchasableProduct?
    fun updateProduct(product: PurchasableProduct)
    fun getPurchases(): List<PurchasedProduct>
    /**
     * Replaces all stored purchases with this list.
     */
    fun setPurchases(purchases: List<PurchasedProduct>)

    /**
     * Filters combine with AND; both publish-date bounds are strict, and limit applies after
     * sorting.
     */
    fun getIssues(ids: List<String>? = null, special: Boolean? = null, shouldOnlyFetchOwnedIssues: Boolean = false,
                  free: Boolean? = null, publishDateLessThan: Long? = null, publishDateGreaterThan: Long? = null,
                  sortField: String? = null, sortAscending: Boolean? = null, limit: Int? = null,
                  downloadStatuses: List<Issue.DownloadStatus>? = null): List<Issue>
    /**
     * Matches like getProduct: both null gives null, and when both are given both must match.
     */
    fun getIssue(issueId: String?, legacyIssueId: String? = null): Issue?
    fun updateIssue(issue: Issue)
    fun getContentObject(id: String): ContentObject?

    fun getLegacyIssue(id: String): LegacyPdfIssue?
    fun addLegacyIssue(issue: LegacyPdfIssue)
    fun deleteLegacyIssue(id: String)

    fun addDownloadRecord(record: DownloadRecord)
    fun updateDownloadRecord(record: DownloadRecord)
    fun getDownloadRecord(id: String): DownloadRecord?
    fun getDownloadRecordsForDownloadId(downloadId: Long): List<DownloadRecord>
    fun getDownloadRecordsForContentObject(contentObjectId: String, status: DownloadRecord.DownloadRecordStatus? = null): List<DownloadRecord>
    /**
     * Distinct download ids, as strings, of records in any of the given statuses.
     */
    fun getDownloadIds(statuses: List<DownloadRecord.DownloadRecordStatus>): List<String>
    /**
     * The QUEUED records sharing the oldest queueTime; empty when nothing is queued.
     */
    fun getNextBatchOfQueuedDownloads(): List<DownloadRecord>
    /**
     * Records of the batch not yet DOWNLOADED, FAILED or CANCELLED; empty once the batch has
     * finished.
     */
    fun getRemainingDownloadsForBatch(queueTime: Long): List<DownloadRecord>
    fun getDownloadsForBatch(queueTime: Long): List<DownloadRecord>
    fun getFailedDownloadsForBatch(queueTime: Long): List<DownloadRecord>
}
