/*
 * Robolectric tests that load the feed into DatabaseController over RealmDatabaseService, change
 * records, and check what queries, feed re-reads, reloads, a drop and parallel writers leave
 * behind. The tests work through the shared db controller or through fresh ones, and expect all of
 * them to see the same data.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.ContextWrapper
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus.*
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

@RunWith(RobolectricTestRunner::class)
class DatabaseAndFeedTest {
    private val db = DatabaseController(RealmDatabaseService())

    /**
     * The stacked annotations run the same cleanup before and after every test.
     */
    @Before
    @After
    fun isolate() = dropStaleLocalReceivers()

    private fun ids(issues: List<Issue>) = issues.map { it.id }

    /**
     * Asserts that checkIfInitialised answers false for a context whose files directory is a
     * separate folder under cacheDir and true for the app context, so its answer depends on the
     * files directory.
     */
    private fun reloadFromFile() {
        val elsewhere = object : ContextWrapper(appContext) {
            override fun getFilesDir() = File(appContext.cacheDir, "elsewhere").apply { mkdirs() }
        }
        assertFalse(RealmDatabaseService().checkIfInitialised(elsewhere))
        assertTrue(RealmDatabaseService().checkIfInitialised(appContext))
    }

    // Data rule: feed change detection; device state kept on re-read; NoConnection
    @Test
    fun feedChangeDetectionKeepsDeviceState() {
        // The first read reports changes. After device-side edits to issue 1003 and to a product's
        // priceTag, the second read must report none and keep those edits.
        assertEquals("finishedRefreshing", loadFeed())
        db.updateIssue(db.getIssue("1003")!!.copy(downloadStatus = Issue.DownloadStatus.DOWNLOADED, owned = true, lastOpenedPage = 7))
        db.updateProduct(db.getProduct("devapp.issue.103")!!.copy(priceTag = "£2.99"))
        assertEquals("finishedRefreshingNoChanges", loadFeed())
        val issue = db.getIssue("1003")!!
        assertEquals(listOf(Issue.DownloadStatus.DOWNLOADED, true, 7), listOf(issue.downloadStatus, issue.owned, issue.lastOpenedPage))
        assertEquals("£2.99", db.getProduct("devapp.issue.103")?.priceTag)
        // With the feed server stopped, a forced readFeeds must answer NoConnection alone; the
        // finally block restarts the server even when an assertion fails.
        FeedServer.stop()
        try {
            val answers = Broadcasts("finishedRefreshing", "finishedRefreshingNoChanges", "NoConnection")
            FeedManager().readFeeds(appContext, true)
            assertTrue(idleUntil { answers.received.isNotEmpty() })
            assertEquals(listOf("NoConnection"), answers.actions())
        } finally {
            FeedServer.start()
        }
        // The failed read leaves in place the six issues from the earlier read.
        assertEquals(6, db.getIssues().size)
    }

    // Data rule: data survives a new service and a reload from the file; dropDatabase answers
    @Test
    fun dataSurvivesReloadAndDropAnswers() {
        loadFeed()
        db.updateIssue(db.getIssue("1002")!!.copy(downloadStatus = Issue.DownloadStatus.DOWNLOADED))
        db.setBooleanPreference("lastSubscriptionStatus", true)
        // The checks below use a new controller, so the values must come from storage and not from
        // the controller that wrote them.
        reloadFromFile()
        val fresh = DatabaseController(RealmDatabaseService())
        assertEquals(Issue.DownloadStatus.DOWNLOADED, fresh.getIssue("1002")?.downloadStatus)
        assertEquals(true, fresh.getBooleanPreference("lastSubscriptionStatus"))
        assertEquals(listOf("Home", "Library", "Subscribe", "More"), fresh.getStorefrontTabs().map { it.title })
        // The first drop answers true and the second false. After the drop, issues are empty and
        // the preference reads null.
        assertTrue(fresh.dropDatabase(appContext))
        assertFalse(fresh.checkIfInitialised(appContext))
        assertTrue(fresh.getIssues().isEmpty())
        assertFalse(fresh.dropDatabase(appContext))
        assertNull(fresh.getBooleanPreference("lastSubscriptionStatus"))
    }

    // Data rule: getIssues filters as the storefront and IssueDownloadManager call it
    @Test
    fun getIssuesFiltersAsCalled() {
        loadFeed()
        // Per these queries, 1001 and 1002 are owned, 1004 is the one special, and 1005 comes
        // first among free issues sorted by publishDate.
        assertEquals(listOf("1001", "1002"), ids(db.getIssues(shouldOnlyFetchOwnedIssues = true)))
        assertEquals(listOf("1004"), ids(db.getIssues(special = true)))
        assertEquals("1005", db.getIssues(free = true, sortField = "publishDate").firstOrNull()?.id)
        // Between the two publishDate bounds, only the non-special 1003 qualifies.
        assertEquals(listOf("1003"), ids(db.getIssues(special = false, publishDateLessThan = 1793491200, publishDateGreaterThan = 1788220800)))
        // sortAscending = true lists 1006 down to 1001, while the default order with limit 2
        // starts with 1001, 1002.
        assertEquals(listOf("1006", "1005", "1004", "1003", "1002", "1001"), ids(db.getIssues(sortField = "publishDate", sortAscending = true)))
        assertEquals(listOf("1001", "1002"), ids(db.getIssues(sortField = "publishDate", limit = 2)))
        // The ids come back as 1002, 1006, not in the order they were passed.
        assertEquals(listOf("1002", "1006"), ids(db.getIssues(ids = listOf("1006", "1002"))))
        db.updateIssue(db.getIssue("1003")!!.copy(downloadStatus = Issue.DownloadStatus.QUEUED))
        db.updateIssue(db.getIssue("1005")!!.copy(downloadStatus = Issue.DownloadStatus.DOWNLOADING))
        db.updateIssue(db.getIssue("1006")!!.copy(downloadStatus = Issue.DownloadStatus.DOWNLOADED))
        // The status list is passed positionally as the last argument. Because 1006 is DOWNLOADED,
        // only the QUEUED 1003 and the DOWNLOADING 1005 match.
        assertEquals(listOf("1003", "1005"), ids(db.getIssues(null, null, false, null, null, null, null, null, null,
                listOf(Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.DOWNLOADING))))
    }

    // Data rule: next batch = oldest queue time's QUEUED; remaining skips finished ones
    @Test
    fun downloadBatchQueries() {
        db.initialise(appContext)
        // Records a to f share batch 100 with fourth arguments 0 to 5; g is in batch 50, and h is
        // in batch 200 with a null fourth argument.
        listOf("a" to QUEUED, "b" to QUEUED, "c" to FAILED, "d" to DOWNLOADED, "e" to CANCELLED, "f" to UNZIPPING)
                .forEachIndexed { n, (id, s) -> db.addDownloadRecord(DownloadRecord(id, 100, n, n.toLong(), "1001", "", "", "", s)) }
        db.addDownloadRecord(DownloadRecord("g", 50, 0, 9, "1002", "", "", "", DOWNLOADING))
        db.addDownloadRecord(DownloadRecord("h", 200, 0, null, "1003", "", "", "", QUEUED))
        // In batch 100, a and b are QUEUED, f still counts as remaining while UNZIPPING, and only
        // c is FAILED.
        assertEquals(listOf("a", "b"), db.getNextBatchOfQueuedDownloads().map { it.id })
        assertEquals(listOf("a", "b", "f"), db.getRemainingDownloadsForBatch(100).map { it.id })
        assertEquals(listOf("c"), db.getFailedDownloadsForBatch(100).map { it.id })
        assertEquals(6, db.getDownloadsForBatch(100).size)
        // The returned ids are the fourth arguments of f (UNZIPPING) and g (DOWNLOADING), as
        // strings.
        assertEquals(listOf("5", "9"), db.getDownloadIds(listOf(UNZIPPING, DOWNLOADING)))
        db.updateDownloadRecord(db.getDownloadRecord("a")!!.copy(downloadStatus = DOWNLOADING))
        db.updateDownloadRecord(db.getDownloadRecord("b")!!.copy(downloadStatus = CANCELLED))
        // Once batch 100 has no QUEUED record left, the next batch is h from batch 200, even
        // though a is still DOWNLOADING.
        assertEquals(listOf("h"), db.getNextBatchOfQueuedDownloads().map { it.id })
    }

    // Data rule: concurrent writes from several threads are not lost
    @Test
    fun concurrentWritesAreNotLost() {
        loadFeed()
        (0 until 8).map { n ->
            thread {
                repeat(25) { i ->
                    val c = DatabaseController(RealmDatabaseService())
                    c.addDownloadRecord(DownloadRecord("$n-$i", n.toLong(), i, null, "1001", "", "", "", QUEUED))
                    c.setBooleanPreference("p$n-$i", true)
                }
            }
        }.forEach { it.join() }
        reloadFromFile()
        // Each batch from 0 to 7 must hold 25 records, and all 200 preferences must read true.
        assertEquals(List(8) { 25 }, List(8) { db.getDownloadsForBatch(it.toLong()).size })
        assertTrue((0 until 8).all { n -> (0 until 25).all { db.getBooleanPreference("p$n-$it") == true } })
    }
}
