/*
 * Robolectric tests for issue downloads triggered by local broadcasts to StorefrontActivity.
 * DownloadManager is faked through its shadow: enqueued waits for DOWNLOADING records and marks
 * their requests running, and complete copies the matching file from stubs/feed to a request's
 * destination and sends ACTION_DOWNLOAD_COMPLETE. Status, download records and legacy issues are
 * then read back through db, and files are checked under filesDir/issues. setUp gives filesDir
 * ample free space, and tearDown destroys the storefront kept in storefront and drops local
 * receivers. A typical test runs send, enqueued, complete and then polls status and zipsGone.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.DownloadStatus.*
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.downloading.IssueDownloadManager
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

@RunWith(RobolectricTestRunner::class)
class IssueDownloadTest {
    private val db = DatabaseController(RealmDatabaseService())
    /**
     * A getter, so each use fetches the current DownloadManager shadow.
     */
    private val dm get() = shadowOf(appContext.getSystemService(DownloadManager::class.java))
    private val issues get() = File(appContext.filesDir, "issues")
    /**
     * Kept only so tearDown can destroy it. It stays null when a test never starts the storefront.
     */
    private var storefront: ActivityController<StorefrontActivity>? = null

    @Before
    fun setUp() {
        dropStaleLocalReceivers()
        // ShadowStatFs uses 4096-byte blocks, so 1,000,000 blocks is about 3.8 GiB. The low-space
        // test narrows this.
        space(1_000_000)
    }

    @After
    fun tearDown() {
        storefront?.pause()?.stop()?.destroy()
        dropStaleLocalReceivers()
    }

    private fun start() = startStorefront().also { storefront = it }

    /**
     * Total, free and available block counts are all set to the same value.
     */
    private fun space(blocks: Int) = ShadowStatFs.registerStats(appContext.filesDir, blocks, blocks, blocks)

    /**
     * issueId defaults to 1001, the two-zip issue. Idling the main looper lets the local receivers
     * run before the caller asserts.
     */
    private fun send(action: String, id: String = "1001") {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(action).putExtra("issueId", id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(id: String = "1001") = db.getIssue(id)?.downloadStatus

    private fun title(d: Dialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    /**
     * Polls until exactly n of the issue's records are DOWNLOADING with a download id, failing
     * otherwise. It then marks those requests running, so status queries see them in progress. The
     * ids come back in record order for destructuring.
     */
    private fun enqueued(id: String, n: Int): List<Long> {
        var ids = listOf<Long>()
        assertTrue(idleUntil {
            ids = db.getDownloadRecordsForContentObject(id).filter { it.downloadStatus == DownloadRecordStatus.DOWNLOADING }.mapNotNull { it.downloadId }
            ids.size == n
        })
        ids.forEach { shadowOf(dm.getRequest(it)).status = DownloadManager.STATUS_RUNNING }
        return ids
    }

    /**
     * For a URI path of /issue1/pages2.zip, the file stubs/feed/issue1/pages2.zip overwrites the
     * destination. With arrived false nothing is copied, so the request reports success with no
     * file to unzip.
     */
    private fun complete(id: Long, arrived: Boolean = true) {
        val r = shadowOf(dm.getRequest(id))
        if (arrived) File("stubs/feed" + r.uri.path).copyTo(File(r.destination.path!!), true)
        r.status = DownloadManager.STATUS_SUCCESSFUL
        // Sent through appContext.sendBroadcast rather than the local manager, because that is
        // where system download completions arrive.
        appContext.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True once no record's temp zip exists on disk, and also when the issue has no records at
     * all.
     */
    private fun zipsGone(id: String = "1001") = db.getDownloadRecordsForContentObject(id).none { File(it.tempPath).exists() }

    // Streaming issue downloaded, unzipped, with progress; then archived
    @Test
    fun streamingIssueDownloadsUnzipsAndArchives() {
        val progress = Broadcasts("issueDownloadProgressed")
        start()
        send("downloadIssue")
        // Issue 1001 comes as two zips, so two requests are enqueued.
        val (a, b) = enqueued("1001", 2)
        complete(a)
        assertTrue(idleUntil { progress.received.isNotEmpty() })
        // After the first of two zips, progress reports total 2 and remaining 1.
        assertEquals(listOf(2, 1), progress.received[0].let { listOf(it.getIntExtra("total", 0), it.getIntExtra("remaining", 0)) })
        complete(b)
        assertTrue(idleUntil { status() == DOWNLOADED && zipsGone() })
        assertTrue(File(issues, "legacy/101/page1.txt").isFile && File(issues, "legacy/101/page2.txt").isFile)
        // The legacy issue keeps its zip names in download order.
        assertEquals(listOf("pages1.zip", "pages2.zip"), db.getLegacyIssue("1001")?.downloadZips)
        // Archiving sets REMOVED within send's idle. Deleting the folder may finish later, hence
        // the poll.
        send("issueHasBeenArchived")
        assertEquals(REMOVED, status())
        assertTrue(idleUntil { !File(issues, "legacy/101").exists() })
    }

    // An update swaps the temp folder in; other issues' folders survive
    @Test
    fun updateSwapsTheTemporaryFolderIn() {
        val progress = Broadcasts("issueDownloadProgressed")
        start()
        // Files in folder 101 stand for the installed copy. Folder 102 belongs to another issue
        // and must survive the swap.
        val old = File(issues, "legacy/101/old.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val other = File(issues, "legacy/102/keep.txt").apply { parentFile!!.mkdirs(); writeText("keep") }
        // The issue is marked DOWNLOADED directly in the database, so updateIssue has something to
        // update.
        db.updateIssue(db.getIssue("1001")!!.copy(downloadStatus = DOWNLOADED))
        send("updateIssue")
        val (a, b) = enqueued("1001", 2)
        // During the update, a second legacy entry with the -tempupdate suffix holds the new copy.
        assertNotNull(db.getLegacyIssue("1001-tempupdate"))
        complete(a)
        assertTrue(idleUntil { progress.received.isNotEmpty() })
        // The old content is still in place after one zip, so the swap only happens once every zip
        // is in.
        assertTrue(old.isFile)
        complete(b)
        assertTrue(idleUntil { status() == DOWNLOADED && zipsGone() })
        assertTrue(File(issues, "legacy/101/page2.txt").isFile && !old.exists() && other.isFile)
        // Nothing may remain in the issues-temp tree, and the temporary legacy entry must be
        // replaced by the real one.
        assertFalse(File(issues.path + "-temp/legacy/101").exists())
        assertNull(db.getLegacyIssue("1001-tempupdate"))
        assertNotNull(db.getLegacyIssue("1001"))
    }

    // A failed zip fails the issue; retry fetches only that zip
    @Test
    fun failedZipFailsIssueAndRetryFetchesOnlyIt() {
        val progress = Broadcasts("issueDownloadProgressed")
        start()
        send("downloadIssue")
        val (a, b) = enqueued("1001", 2)
        complete(a)
        assertTrue(idleUntil { progress.received.isNotEmpty() })
        // The second request reports success without a file, which must fail the whole issue.
        complete(b, arrived = false)
        assertTrue(idleUntil { status() == FAILED })
        send("retryDownloadIssue")
        // Retry enqueues a single request, and it is for the zip that failed.
        val (c) = enqueued("1001", 1)
        assertEquals("/issue1/pages2.zip", shadowOf(dm.getRequest(c)).uri.path)
        complete(c)
        assertTrue(idleUntil { status() == DOWNLOADED && zipsGone() })
        assertTrue(File(issues, "legacy/101/page2.txt").isFile)
    }

    // Cancel ends CANCELLED, or UPDATE_NEEDED for an update
    @Test
    fun cancelEndsCancelledOrUpdateNeeded() {
        start()
        send("downloadIssue")
        val ids = enqueued("1001", 2)
        send("cancelIssueDownload")
        assertTrue(idleUntil { status() == CANCELLED })
        // Every record is marked CANCELLED, and each enqueued request is removed from the shadow
        // DownloadManager.
        assertTrue(db.getDownloadRecordsForContentObject("1001").all { it.downloadStatus == DownloadRecordStatus.CANCELLED })
        ids.filter { it != 0L }.forEach { assertNull(dm.getRequest(it)) }
        db.updateIssue(db.getIssue("1001")!!.copy(downloadStatus = DOWNLOADED))
        send("updateIssue")
        enqueued("1001", 2)
        // Cancelling an update falls back to UPDATE_NEEDED and drops the temporary legacy entry.
        send("cancelIssueUpdate")
        assertTrue(idleUntil { status() == UPDATE_NEEDED })
        assertNull(db.getLegacyIssue("1001-tempupdate"))
    }

    // A paused download stays active through a queue check, holds back the next batch and completes
    @Test
    fun pausedDownloadStaysActive() {
        start()
        send("downloadIssue")
        val ids = enqueued("1001", 2)
        // Both requests now report paused.
        ids.forEach { shadowOf(dm.getRequest(it)).status = DownloadManager.STATUS_PAUSED }
        // Counts the log lines IssueDownloadManager writes at the end of each queue check, to know
        // that a check has run since the second request.
        val checks = { ShadowLog.getLogsForTag(IssueDownloadManager.TAG).count { it.msg.startsWith("- Finished checking queue") } }
        val before = checks()
        send("downloadIssue", "1002")
        assertTrue(idleUntil { checks() > before })
        // Still two requests: issue 1002 isn't enqueued while 1001's paused requests count as
        // active.
        assertEquals(2, dm.requestCount)
        ids.forEach { complete(it) }
        assertTrue(idleUntil { status() == DOWNLOADED && zipsGone() })
    }

    // The non-streaming issue downloads and stores its manifest
    @Test
    fun nonStreamingIssueDownloads() {
        start()
        send("downloadIssue", "1002")
        // The non-streaming issue has a single zip.
        complete(enqueued("1002", 1)[0])
        assertTrue(idleUntil { status("1002") == DOWNLOADED && zipsGone("1002") })
        assertTrue(File(issues, "legacy/102/page1.txt").isFile)
        assertNotNull(db.getLegacyIssue("1002"))
    }

    // Offline, download, update and retry show the popup instead
    @Test
    fun offlineShowsThePopupInstead() {
        start()
        // A null network info means there is no active network.
        shadowOf(appContext.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Each action shows the same title but its own positive button text. Nothing is enqueued,
        // and the status stays NOT_DOWNLOADED.
        for ((action, button) in listOf("downloadIssue" to "OK", "updateIssue" to "Retry", "retryDownloadIssue" to "Close")) {
            send(action)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("No Internet Connection", title(d))
            assertEquals(button, d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        }
        assertEquals(0, dm.requestCount)
        assertEquals(NOT_DOWNLOADED, status())
    }

    // Low space warns (download goes on) or errs (nothing queued)
    @Test
    fun lowSpaceWarnsOrRefuses() {
        val b = Broadcasts("lowSpaceWarning", "lowSpaceError")
        start()
        // 76,800 blocks of 4096 bytes is 314,572,800 bytes, reported as 300 MB. That triggers the
        // warning, but both zips are still enqueued.
        space(76_800)
        send("downloadIssue")
        assertEquals("Low storage warning", title(ShadowDialog.getLatestDialog()))
        enqueued("1001", 2)
        // 25,600 blocks is 100 MB, which refuses issue 1003 outright.
        space(25_600)
        send("downloadIssue", "1003")
        assertEquals("Low storage error", title(ShadowDialog.getLatestDialog()))
        assertEquals(listOf("lowSpaceWarning", "lowSpaceError"), b.actions())
        assertEquals(listOf("300 MB", "100 MB"), b.received.map { it.getStringExtra("spaceRemainingString") })
        assertEquals(NOT_DOWNLOADED, status("1003"))
    }

    // An interrupted unzip is restarted
    @Test
    fun interruptedUnzipIsRestarted() {
        loadFeed()
        val zip = File("stubs/feed/issue1/pages1.zip").copyTo(File(appContext.cacheDir, "p.zip"))
        db.updateIssue(db.getIssue("1001")!!.copy(downloadStatus = DOWNLOADING))
        // Seeds a record in UNZIPPING state that points at a copied zip and the issue folder, with
        // the issue set to DOWNLOADING, before the activity starts. On start the unzip must be
        // resumed and the zip deleted.
        db.addDownloadRecord(DownloadRecord("1-0", 1, 0, 7, "1001", "", zip.path, File(issues, "legacy/101").path, DownloadRecordStatus.UNZIPPING))
        start()
        assertTrue(idleUntil { status() == DOWNLOADED && !zip.exists() })
        assertTrue(File(issues, "legacy/101/page1.txt").isFile)
    }

    // getStorageAreaAmbivalentFilePath branches
    @Test
    fun storageAreaAmbivalentFilePath() {
        val base = File(appContext.filesDir, "issues").path
        fun map(path: String) = IssueDownloadManager.getStorageAreaAmbivalentFilePath(appContext, "issues", path)
        // A path with an issues segment is rebased under filesDir/issues. Only the part after the
        // first such segment is kept, so a later issues folder survives.
        assertEquals("$base/legacy/42/a.zip", map("/old/root/issues/legacy/42/a.zip"))
        assertEquals("$base/legacy/issues/b", map("/old/issues/legacy/issues/b"))
        // A path under /sdcard/IMCReader comes back unchanged.
        assertEquals("/sdcard/IMCReader/issues/1", map("/sdcard/IMCReader/issues/1"))
    }

    // getHumanReadableFileSize branches
    @Test
    fun humanReadableFileSize() {
        // Under 1024 the size is plain bytes. 1536 gives 1.50 KB, and 5,000,000 / 1,048,576 gives
        // 4.77 MB. The expectations show two decimals for 1.5, 4.77 and 3 and none for 20 KB or 20
        // MB.
        val sizes = listOf(1023L, 1536L, 20_480L, 5_000_000L, 20L * 1024 * 1024, 3L * 1024 * 1024 * 1024)
        assertEquals(listOf("1023 bytes", "1.50 KB", "20 KB", "4.77 MB", "20 MB", "3.00 GB"),
                sizes.map { IssueDownloadManager.getHumanReadableFileSize(it) })
    }
}
