/*
 * Manages issue downloads end to end: each issue is queued as a batch of DownloadRecord rows
 * sharing one queue timestamp, and a batch's files are handed to Android's DownloadManager. Each
 * finished file is unzipped on a fixed thread pool, and once a batch has no incomplete records the
 * issue is finalised. The database is the shared state, and issue and record statuses are re-read
 * at each stage so that a cancellation made on another thread stops the later steps. checkQueue
 * drives the pipeline: it verifies the records marked DOWNLOADING against DownloadManager and
 * starts the next batch only when none are active. Status changes and progress go out as local
 * broadcasts that carry the issue ID.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.legacy.LegacyPdfIssue
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.VolleyWebService
import uk.co.dorvifen.fabricmobile.devapp.services.web.WebServiceController
import uk.co.dorvifen.fabricmobile.devapp.services.ziputilities.ZipUtilities

/**
 * The init block hands a receiver and background threads that capture this instance to other code
 * before construction has finished, and those threads can call back into members that are already
 * initialised.
 */
@Suppress("LeakingThis")
class IssueDownloadManager(val context: Context) {
    companion object {
        const val ISSUES_DIRECTORY_NAME = "issues"
        /**
         * Shared log tag, for example "Fabric.IssueDownloadManager".
         */
        val TAG = "Fabric." + IssueDownloadManager::class.java.simpleName

        /**
         * Rebases a stored path onto this app's files directory, keeping everything after the
         * first occurrence of splitword. Example with splitword "issues":
         * "/old/root/issues/legacy/42" splits to a first part "/old/root/" of length 10, so the
         * tail is "issues/legacy/42", then "/legacy/42", giving "<filesDir>/issues/legacy/42". The
         * path is expected to contain splitword.
         */
        fun getStorageAreaAmbivalentFilePath(context: Context, splitword: String, path: String): String {
            // Paths containing the migrated-directory marker are returned untouched, without any
            // rebasing.
            if (path.contains(MIGRATED_DIRECTORY_SPLIT)) { return path }
            return File(context.filesDir, splitword).path + path.substring(path.split(splitword).first().length).substring(splitword.length)
        }
        private const val MIGRATED_DIRECTORY_SPLIT = "IMCReader"

        /**
         * Formats a byte count with 1024 as the unit step. Values above 9 in the chosen unit get
         * no decimals, and smaller ones get two. Examples: 500 gives "500 bytes", 5000 gives "4.88
         * KB", 20000 gives "20 KB" and 5,000,000 gives "4.77 MB".
         */
        fun getHumanReadableFileSize(bytes: Long): String {
            val unit = 1024
            if (bytes < unit) return "$bytes bytes"
            val kilobytes = bytes / unit.toDouble()
            // The comparison is strictly greater, so exactly 1,048,576 bytes (1024.0 KB) stays in
            // the KB branch and prints "1024 KB".
            if (kilobytes > unit) {
                val megabytes = kilobytes / unit
                if (megabytes > unit) {
                    val gigabytes = megabytes / unit
                    // String.format uses the default locale, so the decimal separator follows the
                    // device language.
                    return String.format("%.2f", gigabytes) + " GB"
                }
                if (megabytes > 9) { return String.format("%.0f", megabytes) + " MB" }
                return String.format("%.2f", megabytes) + " MB"
            } else{
                if (kilobytes > 9) { return String.format("%.0f", kilobytes) + " KB" }
                return String.format("%.2f", kilobytes) + " KB"
            }
        }

        /**
         * Appended to an issue ID to key the LegacyPdfIssue row of an in-progress update, for
         * example "abc" becomes "abc-tempupdate", so the installed copy's row stays untouched
         * until finaliseIssue swaps them.
         */
        const val TEMPORARY_ISSUE_UPDATE_ID_SUFFIX = "-tempupdate"
    }

    /**
     * All database access goes through short-lived DatabaseController wrappers around this single
     * service instance.
     */
    val databaseService = RealmDatabaseService()
    internal var jsonService = VolleyWebService()
    /**
     * Where DownloadManager writes the zip files, under the app's external Downloads directory
     * plus cachePath.
     */
    private var cacheDirectory: File? = null
    /**
     * Also used in downloadNextIssueInQueueTask to cut a record's tempPath down to the path
     * relative to the Downloads directory, so it must match the folder named in setupDirectories.
     */
    private val cachePath = "issue-zips"
    /**
     * Root of the unzipped issues; updates unzip into a sibling path with "-temp" appended and are
     * moved here when their batch finishes.
     */
    internal var issuesDirectory: File? = null
    private var unzipThreadPool: ExecutorService
    private var zipSesame: String = ""
    private var manager: DownloadManager? = null
    private var broadcaster: LocalBroadcastManager? = null
    /**
     * The thread running the current queue-verification pass; checkQueue starts a new pass only
     * once this one has terminated.
     */
    private var checkQueueThread: Thread? = null
    private lateinit var downloadBroadcastReceiver: BroadcastReceiver
    private var nonStreamingProgressUpdateTimer: Timer? = null
    /**
     * Last progress pair broadcast for a non-streaming download, so the timer only broadcasts when
     * the pair changes; cleared on cancel.
     */
    private var lastNonStreamingProgress: Pair<Int, Int>? = null
    /**
     * Queue timestamps of batches that were already finalised. Set.add returns true only for the
     * first caller, so two unzip tasks that finish a batch together finalise it once.
     */
    private val finalisedBatches = Collections.synchronizedSet(mutableSetOf<Long>())

    init {
        Log.d(TAG, "Initialising download manager...")
        // Directories must exist before any queued work runs, because restartUnzipping and
        // checkQueue below may immediately unzip or enqueue files into them.
        setupDirectories()

        // Use half of the processor cores (at least one) for unzipping
        val unzipThreads = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1)
        Log.i(TAG, "- Number of unzip threads: $unzipThreads (available processing cores: ${Runtime.getRuntime().availableProcessors()})")

        // Pool size follows the value computed above, for example 8 cores give 4 threads and 1
        // core gives 1.
        unzipThreadPool = Executors.newFixedThreadPool(unzipThreads)
        zipSesame = context.getString(R.string.zipsesame)
        manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        broadcaster = LocalBroadcastManager.getInstance(context)

        // Only ACTION_DOWNLOAD_COMPLETE is routed; intents without an action match are ignored.
        downloadBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) { return }
                when (intent.action) {
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE -> onActionDownloadComplete(intent)
                }
            }
        }
        // The receiver stays registered until destroy is called, which must receive a context this
        // registration can be removed from.
        context.registerReceiver(downloadBroadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        Log.v(TAG, "- Download manager initialised. Checking for loose ends")
        // Resumes work left by a previous run: records stuck in UNZIPPING are unzipped again, and
        // the queue pass re-syncs DOWNLOADING records with DownloadManager.
        restartUnzipping()
        checkQueue()
    }

    private fun setupDirectories() {
        // Creates the zip cache directory and writes an empty .nomedia file into it, which tells
        // the Android media scanner to skip the folder; the same is done for the issues directory
        // below.
        cacheDirectory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), cachePath)
        cacheDirectory?.mkdirs()
        if (cacheDirectory != null) {
            val nomedia = File(cacheDirectory!!.path + "/.nomedia")
            nomedia.writeBytes(ByteArray(0))
        }
        issuesDirectory = File(context.filesDir, ISSUES_DIRECTORY_NAME)
        issuesDirectory?.mkdirs()
        if (issuesDirectory != null && !issuesDirectory!!.exists()) {
            Log.e(TAG, "Issues directory is empty")
        }
        if (issuesDirectory != null) {
            val issuesNoMedia = File(issuesDirectory!!.path + "/.nomedia")
            issuesNoMedia.writeBytes(ByteArray(0))
        }
    }

    /**
     * Stops completion callbacks and interrupts running unzip tasks; an interrupted task sets its
     * record back to DOWNLOADED in its catch block.
     */
    fun destroy(context: Context) {
        Log.e(TAG, "Destroying")
        context.unregisterReceiver(downloadBroadcastReceiver)
        unzipThreadPool.shutdownNow()
    }

    /**
     * Handles a finished DownloadManager download. A download ID with no matching record,
     * including the -1 default when the extra is absent, is ignored. A record in CANCELLING is
     * completed to CANCELLED without unzipping, a CANCELLED one is skipped, and any other status
     * goes on to unzipping.
     */
    private fun onActionDownloadComplete(intent: Intent) {
        val refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val record = DatabaseController(databaseService).getDownloadRecordsForDownloadId(refId)
        if (record.isEmpty()) { return }
        when (record[0].downloadStatus) {
            DownloadRecord.DownloadRecordStatus.CANCELLING -> {
                record[0].downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                DatabaseController(databaseService).updateDownloadRecord(record[0])
                return
            }
            DownloadRecord.DownloadRecordStatus.CANCELLED -> {
                Log.i(TAG, "A cancelled download has completed?")
                return
            }
        }
        unzipDownloadRecord(record[0])
    }

    // region Queueing downloads
    private fun checkAvailableSpace(context: Context, ignoreWarning: Boolean = false): Boolean {
        val stat = StatFs(context.filesDir.path)
        val bytesAv = stat.blockSize.toLong() * stat.availableBlocks.toLong()

        Log.i(TAG, "Available space: ${getHumanReadableFileSize(bytesAv)}")

        val minRecommended = 400
        val minAbsolute = 200
        when {
            // 200 * 1024 * 1024 is 209,715,200 and the 400 MiB limit is 419,430,400; both fit in
            // an Int before the comparison with the Long byte count.
            bytesAv < (minAbsolute * 1024 * 1024) -> {
                val i = Intent("lowSpaceError")
                i.putExtra("spaceRemainingString", getHumanReadableFileSize(bytesAv))
                LocalBroadcastManager.getInstance(context).sendBroadcast(i)
                return false
            }
            bytesAv < (minRecommended * 1024 * 1024) -> {
                if (!ignoreWarning) {
                    val i = Intent("lowSpaceWarning")
                    i.putExtra("spaceRemainingString", getHumanReadableFileSize(bytesAv))
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i)
                }
            }
        }
        return true
    }

    /**
     * Entry point for starting or queueing an issue. The space check runs on the caller's thread;
     * everything else runs on a new thread. The issue is marked PREPARING or PREPARING_UPDATE
     * first, so that cancelDownload and the later status checks can tell preparation is under way,
     * and then records are created by format. retryFailedOnly is passed through only to the
     * streaming path.
     */
    fun downloadOrQueueIssue(activity: Activity, issueId: String, isUpdate: Boolean, retryFailedOnly: Boolean = false) {
        Log.i(TAG, "Downloading or queueing issue $issueId")
        if (!checkAvailableSpace(activity, false)) { return }
        thread(start=true) {
            val issue = DatabaseController(databaseService).getIssue(issueId)
            if (issue == null) {
                Log.e(TAG, "Could not find issue for ID of $issueId")
                return@thread
            }
            val issuesPath = issuesDirectory?.path
            if (issuesPath == null) {
                Log.e(TAG, "No download path")

                issue.downloadStatus = Issue.DownloadStatus.FAILED
                DatabaseController(databaseService).updateIssue(issue)
                return@thread
            }

            // Written before any records exist; downloadOrQueueStreamingIssue re-reads this status
            // later to detect a cancel that happened during preparation.
            issue.downloadStatus = if (isUpdate) { Issue.DownloadStatus.PREPARING_UPDATE } else { Issue.DownloadStatus.PREPARING }
            DatabaseController(databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)

            when (issue.legacyType) {
                Issue.PdfFormat.STREAMING -> {
                    // Fetch the manifest first; its zip list decides which files get queued
                    val url = issue.legacyUrl ?: ""
                    if (url.isBlank()) {
                        Log.e(TAG, "Manifest URL was null or blank")
                        issue.downloadStatus = Issue.DownloadStatus.FAILED
                        DatabaseController(databaseService).updateIssue(issue)
                        broadcastIssueUpdate(issue)
                        return@thread
                    }

                    // The manifest request is asynchronous, so record creation continues on a
                    // fresh thread from inside its callback rather than on the thread started
                    // above.
                    WebServiceController(jsonService).getJsonObject(url) { jsonData ->
                        thread {
                            if (jsonData == null) {
                                Log.e(TAG, "No manifest.json data")
                                issue.downloadStatus = Issue.DownloadStatus.FAILED
                                DatabaseController(databaseService).updateIssue(issue)
                                return@thread
                            }

                            downloadOrQueueStreamingIssue(jsonData, issue, isUpdate, issuesPath, retryFailedOnly)
                        }
                    }
                }
                Issue.PdfFormat.NON_STREAMING -> {
                    downloadOrQueueNonStreamingIssue(issue, isUpdate, issuesPath)
                }
                else -> {
                    Log.e(TAG, "Can't handle this type of issue")
                }
            }
        }
    }

    // We assume there's only 1 file to download for a NS issue.
    internal fun downloadOrQueueNonStreamingIssue(issue: Issue, isUpdate: Boolean, issuesPath: String) {
        Log.d(TAG, "Downloading non-streaming issue")

        val fileName = subPathForIssue(issue, true)
        val intoFolder = subPathForIssue(issue, false)
        val filePath = cacheDirectory?.path + "/$fileName"
        val intoPath = if (isUpdate) { "$issuesPath-temp/$intoFolder" } else { "$issuesPath/$intoFolder" }

        val timestamp = System.currentTimeMillis()
        val record = DownloadRecord("$timestamp-0", timestamp, 0, null, issue.id, issue.legacyUrl ?: "",
                filePath, intoPath, DownloadRecord.DownloadRecordStatus.QUEUED)
        DatabaseController(databaseService).addDownloadRecord(record)
        // Points at the final location even for updates, because finaliseIssue moves the "-temp"
        // folder there when the batch completes.
        issue.legacyRootDirectory = File("$issuesPath/$intoFolder")
        issue.downloadStatus = if (isUpdate) { Issue.DownloadStatus.QUEUED_UPDATE } else { Issue.DownloadStatus.QUEUED }
        DatabaseController(databaseService).updateIssue(issue)
        // When nothing is downloading, the queue pass started by checkQueue will move the issue to
        // DOWNLOADING and broadcast then, so an update is broadcast here only when the issue is
        // waiting behind another download.
        if (DatabaseController(databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING)).isNotEmpty()) {
            broadcastIssueUpdate(issue)
        }
        checkQueue()
    }

    /**
     * Creates one queued record per zip listed in the manifest. Each record shares one timestamp,
     * which becomes the batch's queue time, and takes its position in the zip list as its serial.
     * The manifest is stored as a LegacyPdfIssue first, under the issue ID or, for an update,
     * under the ID plus the temporary suffix. Its folder is the final issues path, which stays
     * valid after an update is moved into place.
     */
    internal fun downloadOrQueueStreamingIssue(manifestJson: JSONObject, issue: Issue, isUpdate: Boolean, issuesPath: String, retryFailedOnly: Boolean) {
        // With an empty zip name the sub-path helper returns just "legacy/<id>", so this is the
        // issue's root folder.
        val legacyRootPath = "$issuesPath/${ subPathForStreamingIssue(issue, "", false)}"
        issue.legacyRootDirectory = File(legacyRootPath)
        DatabaseController(databaseService).updateIssue(issue)

        val legacyIssueId = issue.legacyIssueId
        if (legacyIssueId == null) {
            Log.e(TAG, "No legacy issue ID for this issue. Has Zeus been queried?")
        }
        else {
            val updateSuffix = if (isUpdate) { issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX } else { issue.id }
            val legacyPdfData = LegacyPdfIssue(updateSuffix, legacyIssueId.toInt(),
                    manifestJson.toString(), legacyRootPath)
            DatabaseController(databaseService).addLegacyIssue(legacyPdfData)
            val parentDir = getParentDirectory(issue.legacyUrl ?: "")

            val downloadZips = legacyPdfData.downloadZips
            var downloadIndex = 0
            val timestamp = System.currentTimeMillis()
            downloadZips.forEach {
                val fileName = subPathForStreamingIssue(issue, it, true)
                val intoFolder = subPathForStreamingIssue(issue, it, false)
                // Joins the zip name to the base computed from the manifest URL with exactly one
                // slash; names that already start with "/" get none added.
                val url = "$parentDir${if (it.startsWith("/")) { "" } else { "/" }}$it"

                val filePath = cacheDirectory?.path + "/$fileName"
                val intoPath = if (isUpdate) { "$issuesPath-temp/$intoFolder" } else { "$issuesPath/$intoFolder" }
                val cacheDir = cacheDirectory
                val intoBase = if (isUpdate) { "$issuesPath-temp" } else { issuesPath }
                // Canonical path checks reject zip names such as ones containing ".." that would
                // resolve outside the cache or issues folder. The index is still advanced, so
                // serials keep matching the zip positions in the manifest.
                if ((cacheDir != null && !isInsideDirectory(cacheDir, filePath)) || !isInsideDirectory(File(intoBase), intoPath)) {
                    Log.e(TAG, "Skipping zip with a path outside the storage directories: $it")
                    downloadIndex += 1
                    return@forEach
                }
                Log.v(TAG, "Downloading file ${it.split("/").last()}")
                val record = DownloadRecord("$timestamp-$downloadIndex", timestamp, downloadIndex, null, issue.id, url,
                        filePath, intoPath, DownloadRecord.DownloadRecordStatus.QUEUED)
                // On a retry, only positions that have a FAILED record for this issue get a new
                // record. Example: if serials 2 and 5 failed, only records "<timestamp>-2" and
                // "<timestamp>-5" are added, forming a new two-file batch.
                if (retryFailedOnly) {
                    val recordsForThisIssueIndex = DatabaseController(databaseService).getDownloadRecordsForContentObject(issue.id, null).filter { record ->
                        record.downloadSerial == downloadIndex && record.downloadStatus == DownloadRecord.DownloadRecordStatus.FAILED
                    }
                    if (recordsForThisIssueIndex.isNotEmpty()) {
                        Log.d(TAG, "Retrying failed download ($downloadIndex)")
                        DatabaseController(databaseService).addDownloadRecord(record)
                    }
                } else {
                    DatabaseController(databaseService).addDownloadRecord(record)
                }

                downloadIndex += 1
            }

            // If the issue was cancelled before all download records were created
            val latestIssueData = DatabaseController(databaseService).getIssue(issue.id)
            // Anything other than a PREPARING status means the issue was cancelled meanwhile. The
            // records already added stay queued, and downloadNextIssueInQueueTask cancels them
            // when it sees the issue's status.
            if (listOf(Issue.DownloadStatus.PREPARING_UPDATE, Issue.DownloadStatus.PREPARING).contains(latestIssueData?.downloadStatus)) {
                issue.downloadStatus = if (isUpdate) { Issue.DownloadStatus.QUEUED_UPDATE } else { Issue.DownloadStatus.QUEUED }
                DatabaseController(databaseService).updateIssue(issue)
                if (DatabaseController(databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING)).isNotEmpty()) {
                    broadcastIssueUpdate(issue)
                }
            } else {
                Log.w(TAG, "Issue cancelled during preparation stage")
            }
        }
        checkQueue()
    }

    // first = bytes remaining, second = total bytes
    fun getProgressOfNonStreamingIssue(issueId: String): Pair<Int, Int> {
        var bytesSoFar = 0
        var totalSize = 0
        val records = DatabaseController(databaseService).getDownloadRecordsForContentObject(issueId, null)
        records.forEach { downloadRecord ->
            if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.DOWNLOADING) {
                downloadRecord.downloadId?.let { downloadId ->
                    val downloadQuery = DownloadManager.Query().setFilterById(downloadId)
                    manager?.query(downloadQuery)?.use { downloadCursor ->
                        downloadCursor.moveToFirst()
                        val statusNum = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        if (listOf(DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED).contains(statusNum) == false) {
                            Log.i(TAG, "Cancelling download progress timer")
                            nonStreamingProgressUpdateTimer?.cancel()
                        }

                        val bytesSoFarIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalSizeOfIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        // A column index below zero means the column is absent from the cursor, so
                        // that download adds nothing to the totals.
                        if (bytesSoFarIndex < 0 || totalSizeOfIndex < 0) {
                            return@let
                        }
                        val sofar = downloadCursor.getInt(bytesSoFarIndex)
                        val totalSizeOf = downloadCursor.getInt(totalSizeOfIndex)

                        bytesSoFar += sofar
                        totalSize += totalSizeOf
                    }
                }
            } else {
                nonStreamingProgressUpdateTimer?.cancel()
            }
        }
        return Pair(totalSize - bytesSoFar, totalSize)
    }
    // endregion

    // region Cancelling downloads
    private fun broadcastActiveDownloadCancelled(issueId: String) {
        // Sent first in cancelDownload, before any status changes, with the issue ID as the only
        // extra.
        val i = Intent("activeDownloadCancelled")
        i.putExtra("issueId", issueId)
        broadcaster?.sendBroadcast(i)
    }

    /**
     * Cancels every record of an issue on a background thread. The issue is marked CANCELLING
     * first so unzip tasks and the queue starter stop touching it. Active DownloadManager entries
     * are removed, and every record, including finished ones, becomes CANCELLED. The issue then
     * ends as UPDATE_NEEDED for an update, since the installed copy remains, or CANCELLED
     * otherwise. checkQueueAfterwards lets a caller cancel many issues without starting a queue
     * pass after each one.
     */
    fun cancelDownload(issue: Issue, isUpdate: Boolean, checkQueueAfterwards: Boolean) {
        thread {
            broadcastActiveDownloadCancelled(issue.id)
            lastNonStreamingProgress = null
            Log.d(TAG, "Cancelling all downloads for item ${issue.id}")
            issue.downloadStatus = Issue.DownloadStatus.CANCELLING
            DatabaseController(databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)

            // Only records with a non-zero DownloadManager ID and DOWNLOADING status are removed
            // from DownloadManager; queued records have no ID yet and are just relabelled.
            val records = DatabaseController(databaseService).getDownloadRecordsForContentObject(issue.id, null).reversed()
            records.forEach { downloadRecord ->
                downloadRecord.downloadId?.let { downloadId ->
                    if (downloadId != 0L && downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.DOWNLOADING) {
                        val removed = manager?.remove(downloadId)
                        // DownloadManager.remove returns how many downloads it removed, so 1 is
                        // expected for a single ID.
                        if (removed != 1) { Log.w(TAG, "- Failed to remove $downloadId") }
                        else { Log.d(TAG, "- Removed active download $downloadId") }
                    }
                }

                downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
            }
            if (isUpdate) {
                Log.i(TAG, "Deleting temp legacy issue from database")
                // Dropping the temporary manifest row means finaliseIssue will not promote a
                // partial update over the installed issue's data.
                if (DatabaseController(databaseService).getLegacyIssue(issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX) != null) {
                    DatabaseController(databaseService).deleteLegacyIssue(issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX)
                }
            }
            Thread.sleep(100)
            issue.downloadStatus = if (isUpdate) Issue.DownloadStatus.UPDATE_NEEDED else Issue.DownloadStatus.CANCELLED
            DatabaseController(databaseService).updateIssue(issue)
            broadcastIssueUpdate(issue)

            if (checkQueueAfterwards) { checkQueue() }
        }
    }
    // endregion

    // region Unzipping files
    private fun restartUnzipping() {
        thread {
            val downloadIds = DatabaseController(databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.UNZIPPING))
            downloadIds.forEach {
                val downloadRecord = DatabaseController(databaseService).getDownloadRecordsForDownloadId(it.toLong())
                if (downloadRecord.isNotEmpty()) {
                    Log.w(TAG, "Restarting the unzipping of #${downloadRecord[0].downloadSerial}")
                    unzipDownloadRecord(downloadRecord[0].apply { downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED })
                }
            }
        }
    }

    /**
     * Moves a downloaded record to UNZIPPING and unzips its zip file on the pool. A non-streaming
     * issue also moves to UNZIPPING or UNZIPPING_UPDATE here, while a streaming issue keeps its
     * downloading status across its many files. When the last incomplete record of the batch
     * finishes, the issue is finalised; otherwise a progress broadcast is sent. Records without a
     * DownloadManager ID, or whose issue cannot be found or is cancelled, are left as they are.
     */
    private fun unzipDownloadRecord(downloadRecord: DownloadRecord) {
        Log.i(TAG, "Unzipping download record")
        // Guards against unzipping the same record twice when both the completion broadcast and a
        // queue pass report the same download.
        if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.UNZIPPING) { return }

        downloadRecord.downloadId?.let { downloadId ->
            val issueId = issueIdForDownloadReference(downloadId)
            if (issueId == null) { return }
            val issue = DatabaseController(databaseService).getIssue(issueId)
            if (issue == null) { return }

            if (listOf(Issue.DownloadStatus.CANCELLED, Issue.DownloadStatus.CANCELLING).contains(issue.downloadStatus)) {
                Log.d(TAG, "Cancelling unzip of #" + downloadRecord.downloadSerial)
                return
            }

            if (issue.legacyType == Issue.PdfFormat.NON_STREAMING) {
                when (issue.downloadStatus) {
                    Issue.DownloadStatus.DOWNLOADING_UPDATE -> issue.downloadStatus =
                            Issue.DownloadStatus.UNZIPPING_UPDATE
                    Issue.DownloadStatus.DOWNLOADING -> issue.downloadStatus =
                            Issue.DownloadStatus.UNZIPPING
                    else -> Log.i(TAG, "Was going to update status to UNZIPPING, but issue is currently ${issue.downloadStatus}")
                }
                DatabaseController(databaseService).updateIssue(issue)
                broadcastIssueUpdate(issue)
            }

            // Saved before the task is queued so that, if the process dies mid-unzip,
            // restartUnzipping finds this record on the next start.
            downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.UNZIPPING
            DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
            unzipThreadPool.execute {
                try {
                    val latestIssueData = DatabaseController(databaseService).getIssue(downloadRecord.contentObjectId)
                    if (latestIssueData == null) { return@execute }
                    if (latestIssueData.downloadStatus == Issue.DownloadStatus.CANCELLED) {
                        Log.w(TAG, "Was going to unzip a page for a cancelled issue")
                        return@execute
                    }

                    // tempPath is the downloaded zip and localFilePath the folder it is extracted
                    // into; the short pause afterwards gives other threads a chance to write a
                    // cancellation before the statuses are checked.
                    val unzipSuccessful = ZipUtilities.unzip(File(downloadRecord.tempPath), File(downloadRecord.localFilePath))
                    Thread.sleep(100)

                    if (unzipSuccessful) {
                        // The record may have been cancelled while unzipping; if so, don't mark it as downloaded
                        if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLING ||
                                downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLED) {
                            if (downloadRecord.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLING) {
                                downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                                DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
                            }
                            return@execute
                        }
                        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                        DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
                    } else {
                        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.FAILED
                        // A failed unzip keeps its zip file, since only successful unzips delete
                        // it below, and the FAILED record later makes finaliseIssue mark the issue
                        // FAILED.
                        DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
                    }
                    // The issue may have changed while the unzipping was happening
                    val refreshedIssueData = DatabaseController(databaseService).getIssue(downloadRecord.contentObjectId)
                    if (refreshedIssueData == null) { return@execute }
                    when (refreshedIssueData.downloadStatus) {
                        Issue.DownloadStatus.CANCELLED -> {
                            Log.w(TAG, "Finished unzipping a page for a cancelled issue. Deleting files now")
                            val tempFile = File(downloadRecord.tempPath)
                            if (tempFile.exists()) { tempFile.delete() }
                            return@execute
                        }
                        Issue.DownloadStatus.CANCELLING -> {
                            Log.w(TAG, "Finished unzipping a page for an issue that's being cancelled. Deleting files now")
                            val tempFile = File(downloadRecord.tempPath)
                            if (tempFile.exists()) { tempFile.delete() }
                            return@execute
                        }
                    }

                    // The batch is finished when no record with this queueTime remains incomplete.
                    // Two tasks can see this at once; only the first finalises the issue.
                    val incompleteDownloads = DatabaseController(databaseService).getRemainingDownloadsForBatch(downloadRecord.queueTime)
                    if (incompleteDownloads.isEmpty()) {
                        if (finalisedBatches.add(downloadRecord.queueTime)) finaliseIssue(refreshedIssueData, downloadRecord)
                    } else {
                        val completeDownloads = DatabaseController(databaseService).getDownloadsForBatch(downloadRecord.queueTime)
                        broadcastIssueDownloadProgressed(issue, completeDownloads.size, incompleteDownloads.size)
                    }
                    Thread.sleep(100)

                    if (unzipSuccessful) {
                        val tempFile = File(downloadRecord.tempPath)
                        if (tempFile.exists()) { tempFile.delete() }
                    }
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Thread interrupted while unzipping " + downloadRecord.tempPath)
                    downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                    DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
                }
            }
        }
    }
    /**
     * Completes an issue once its batch has no incomplete records. A non-streaming issue stores
     * the manifest.json found in its unzipped folder, and a streaming update promotes its
     * temporary manifest row over the main one. The issue becomes DOWNLOADED, or FAILED if any
     * record in the batch failed. An update's "-temp" folder then replaces the installed folder,
     * and the status is saved and broadcast only after the move, before the next batch is started.
     */
    private fun finaliseIssue(issue: Issue, finalDownloadRecord: DownloadRecord) {
        if (issue.legacyType == Issue.PdfFormat.NON_STREAMING) {
            val manifestJsonFile = File(finalDownloadRecord.localFilePath, "manifest.json")
            if (manifestJsonFile.exists()) {
                val jsonString = manifestJsonFile.readText()
                // A missing legacyIssueId is stored as 0, matching the "0" folder name used by the
                // sub-path helpers.
                val legacyPdfData = LegacyPdfIssue(issue.id, (issue.legacyIssueId ?: "0").toInt(),
                        jsonString, issue.legacyRootDirectory?.path ?: "")
                DatabaseController(databaseService).addLegacyIssue(legacyPdfData)
            }
        }
        if (issue.legacyType == Issue.PdfFormat.STREAMING) {
            // Finished a download batch, so copy from temp update storage to official storage
            val tempLegacyIssue = DatabaseController(databaseService).getLegacyIssue(issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX)
            if (tempLegacyIssue != null) {
                val newData = LegacyPdfIssue(issue.id, tempLegacyIssue.issueId, tempLegacyIssue.manifestJsonString,
                        tempLegacyIssue.issueFolderLocation)
                // The old row is deleted before the new one under the same ID is added, and the
                // temporary row is removed last.
                DatabaseController(databaseService).deleteLegacyIssue(issue.id)
                DatabaseController(databaseService).addLegacyIssue(newData)
                DatabaseController(databaseService).deleteLegacyIssue(issue.id + TEMPORARY_ISSUE_UPDATE_ID_SUFFIX)
            }
        }

        issue.downloadStatus = if (DatabaseController(databaseService).getFailedDownloadsForBatch(finalDownloadRecord.queueTime).isEmpty()) Issue.DownloadStatus.DOWNLOADED else Issue.DownloadStatus.FAILED
        // Example: the issue folder ".../issues/legacy/42" is deleted, and
        // ".../issues-temp/legacy/42" is renamed into its place.
        if (finalDownloadRecord.localFilePath.contains("-temp")) {
            Log.i(TAG, "This is the last download in an issue update")
            // The existing folder has the same path without the "-temp" part
            val theRealExistingDirRoot = File(issuesDirectory, subPathForIssue(issue, false))

            val newDirRoot = File("${issuesDirectory?.path}-temp", subPathForIssue(issue, false))

            // Deleting first clears the target path for renameTo; the rename's result is not
            // checked.
            if (theRealExistingDirRoot.exists()) {
                Log.i(TAG, "Recursively deleting: " + theRealExistingDirRoot)
                theRealExistingDirRoot.deleteRecursively()
            }

            Log.i(TAG, "Moving directory contents now...")
            newDirRoot.renameTo(theRealExistingDirRoot)
            Log.i(TAG, "Move finished")
        }

        DatabaseController(databaseService).updateIssue(issue)
        broadcastIssueUpdate(issue)
        // Finishing a batch leaves no active downloads for this issue, so a queue pass can start
        // the next batch.
        checkQueue()
    }
    // endregion

    // region Queue Management
    @Synchronized
    private fun checkQueue() {
        Log.d(TAG, "Checking status of download queue")
        val threadState = checkQueueThread?.state
        if (threadState == null || threadState == Thread.State.TERMINATED) {
            restartCheckQueueThread()
        } else {
            Log.i(TAG, "Check queue: thread state was " + when (checkQueueThread?.state) {
                Thread.State.NEW -> "new"
                Thread.State.RUNNABLE -> "runnable"
                Thread.State.BLOCKED -> "blocked"
                Thread.State.WAITING -> "waiting"
                Thread.State.TIMED_WAITING -> "timedwaiting"
                Thread.State.TERMINATED -> "terminated"
                else -> { "???" }
            })
        }
    }

    // Verifies the downloads labelled as active against DownloadManager:
    // 1. Finished downloads are unzipped
    // 2. Inactive downloads are flagged as cancelled
    // 3. If nothing is active any more, the next batch in the queue is started
    private fun restartCheckQueueThread() {
        // The counting rules for one pass: pending, running and paused downloads count as active
        // and are relabelled DOWNLOADING, except records already cancelled or cancelling.
        // Successful ones are unzipped, and any other status marks the record CANCELLED. Example:
        // with one running, one successful and one failed download, activeCount is 1, so one unzip
        // starts, one record is cancelled and no new batch begins. Records that DownloadManager no
        // longer reports are left unchanged.
        checkQueueThread = thread(start=true) {
            var activeCount = 0

            var downloadsInDb = DatabaseController(databaseService).getDownloadIds(listOf(DownloadRecord.DownloadRecordStatus.DOWNLOADING))
            if (downloadsInDb.isNotEmpty()) {
                Log.d(TAG, "${downloadsInDb.size} downloads are labelled as active. Verifying downloads now...")

                val conditions = DownloadManager.Query()
                // A single query filtered by every DOWNLOADING ID returns one row per download
                // that DownloadManager still knows.
                conditions.setFilterById(*(downloadsInDb.map { it.toLong() }.toLongArray()))
                manager?.query(conditions)?.use { cursor ->
                    cursor.moveToFirst()
                    if (!cursor.moveToFirst()) {
                        return@use
                    }

                    if (cursor.count > 0) {
                        do {
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            val id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                            val record = DatabaseController(databaseService).getDownloadRecordsForDownloadId(id).firstOrNull()
                            Log.d(TAG, "Download #" + id + " has a status of " + status)
                            when (status) {
                                DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED -> {
                                    if (record != null && record.downloadStatus != DownloadRecord.DownloadRecordStatus.CANCELLED && record.downloadStatus != DownloadRecord.DownloadRecordStatus.CANCELLING) {
                                        record.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADING
                                        DatabaseController(databaseService).updateDownloadRecord(record)
                                        Log.v(TAG, "- Download ${record.downloadId} set to DOWNLOADING")
                                    }
                                    activeCount++
                                }
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    if (record != null) {
                                        record.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADED
                                        DatabaseController(databaseService).updateDownloadRecord(record)
                                        Log.v(TAG, "- Download ${record.downloadId} set to DOWNLOADED")
                                        unzipDownloadRecord(record)
                                    }
                                }
                                else -> {
                                    if (record != null) {
                                        record.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
                                        DatabaseController(databaseService).updateDownloadRecord(record)
                                        Log.v(TAG, "- Download ${record.downloadId} set to CANCELLED")
                                    }
                                }
                            }
                        } while (cursor.moveToNext())
                    }
                }
            }
            if (activeCount == 0) {
                Log.d(TAG, "- Finished checking queue, there are 0 active downloads remaining. Checking for more downloads now.")
                downloadNextIssueInQueue()
            } else {
                Log.d(TAG, "- Finished checking queue, there are $activeCount active downloads remaining")
            }
        }
    }
    // endregion

    // region Download handling
    private fun cancelAllDownloads() {
        Log.i(TAG, "CANCELLING ALL DOWNLOADS")
        val downloadingIssues = DatabaseController(databaseService).getIssues(null, null, false, null, null,
                null, null, null, null, listOf(Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.DOWNLOADING))
        downloadingIssues.forEach {
            cancelDownload(it, false, false)
        }
    }

    private fun downloadNextIssueInQueue() {
        thread {
            downloadNextIssueInQueueTask()
        }
    }

    private fun cancelDownloadRecord(downloadRecord: DownloadRecord) {
        downloadRecord.downloadStatus = DownloadRecord.DownloadRecordStatus.CANCELLED
        DatabaseController(databaseService).updateDownloadRecord(downloadRecord)
    }

    /**
     * Starts the next batch. With a batch waiting, it checks space (a warning alone does not stop
     * it), then reads the issue of the first record. If that issue has been abandoned, the batch's
     * records are cancelled and the method recurses to the next batch. Otherwise the issue moves
     * from QUEUED to DOWNLOADING (or the update variants), and each file still queued is enqueued
     * with DownloadManager. An empty queue ends the recursion.
     */
    private fun downloadNextIssueInQueueTask() {
        val nextQueue = DatabaseController(databaseService).getNextBatchOfQueuedDownloads()
        if (nextQueue.isEmpty()) {
            Log.v(TAG, "No downloads queueing.")
            return
        }

        // Below 200 MiB nothing is enqueued and all queued or downloading issues are cancelled,
        // which stops the queue until space is freed and downloads are requested again.
        if (!checkAvailableSpace(context, true)) {
            Log.e(TAG, "Not enough space. Cancelling downloads")
            cancelAllDownloads()
            return
        }

        Log.i(TAG, "Enough space")

        Log.d(TAG, "Next issue has ${nextQueue.size} files to download.")

        // Does issue exist for this file
        val thisIssue = DatabaseController(databaseService).getIssue(nextQueue[0].contentObjectId) // Assumes all download records in the batch are from the same issue
        if (thisIssue == null) {
            Log.e(TAG, "This issue was null!")
            return
        }

        Log.i(TAG, "Issue stat: ${thisIssue.downloadStatus}")
        when (thisIssue.downloadStatus) {
            Issue.DownloadStatus.CANCELLED, Issue.DownloadStatus.CANCELLING, Issue.DownloadStatus.REMOVED,
            Issue.DownloadStatus.UPDATE_NEEDED, Issue.DownloadStatus.NOT_DOWNLOADED -> {
                Log.w(TAG, "Cancelling ${nextQueue.size} download requests for recently cancelled issue")
                nextQueue.forEach {
                    cancelDownloadRecord(it)
                }
                downloadNextIssueInQueueTask()
                return
            }
        }

        when (thisIssue.downloadStatus) {
            Issue.DownloadStatus.QUEUED_UPDATE -> {
                thisIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADING_UPDATE
                DatabaseController(databaseService).updateIssue(thisIssue)
                broadcastIssueUpdate(thisIssue)
            }
            Issue.DownloadStatus.QUEUED -> {
                thisIssue.downloadStatus = Issue.DownloadStatus.DOWNLOADING
                DatabaseController(databaseService).updateIssue(thisIssue)
                broadcastIssueUpdate(thisIssue)
            }
        }

        // Timer is used to update downloading progress
        if (thisIssue.legacyType == Issue.PdfFormat.NON_STREAMING) {
            lastNonStreamingProgress = Pair(0, 0)
            val timerTask = object : TimerTask() {
                override fun run() {
                    Log.i(TAG, "Checking progress of non-streaming download")
                    val stats = getProgressOfNonStreamingIssue(thisIssue.id)

                    if (stats != lastNonStreamingProgress) {
                        Log.i(TAG, "- Progress was different, updating now")
                        if (stats.second > 1000) {
                            Log.i(TAG, "Stop!")
                        }
                        // The pair from getProgressOfNonStreamingIssue is (remaining, total), so
                        // it is passed as total then remaining.
                        broadcastIssueDownloadProgressed(thisIssue, stats.second, stats.first)
                        lastNonStreamingProgress = stats
                    }
                }
            }

            nonStreamingProgressUpdateTimer = Timer()
            nonStreamingProgressUpdateTimer!!.schedule(timerTask, 2000, 2000)
        }

        // Hand each file of the batch to DownloadManager
        nextQueue.forEach {
            // The issue is re-read for every file, so a cancellation that arrives partway through
            // stops the files that come after it from being enqueued.
            val issue = DatabaseController(databaseService).getIssue(nextQueue[0].contentObjectId)
            if (issue != null && !listOf(Issue.DownloadStatus.QUEUED, Issue.DownloadStatus.QUEUED_UPDATE,
                            Issue.DownloadStatus.DOWNLOADING, Issue.DownloadStatus.DOWNLOADING_UPDATE).contains(issue.downloadStatus)) {
                Log.w(TAG, "Skipping download ${it.downloadSerial} of issue ${issue.id} (${it.sourceUrl.substringAfterLast("/")}); issue has a status of ${issue.downloadStatus}")
                cancelDownloadRecord(it)
                return@forEach
            }

            // The download's status may have changed since the batch was read
            val item = DatabaseController(databaseService).getDownloadRecord(it.id)

            if (item == null || item.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLING ||
                    item.downloadStatus == DownloadRecord.DownloadRecordStatus.CANCELLED) {
                return@forEach
            }

            val request = DownloadManager.Request(Uri.parse(item.sourceUrl))
            val downloadTitle = DatabaseController(databaseService).getContentObject(item.contentObjectId)?.title ?: "Unknown issue"
            // The title is the content title plus the serial, for example "Spring Issue#3"; the
            // download is hidden from the Downloads UI and from notifications.
            request.setTitle("$downloadTitle#${item.downloadSerial}")
            request.setVisibleInDownloadsUi(false)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)

            // Ensure the download's target directory exists
            val downloadCachePathToCheckAndCreate = cachePath + item.tempPath.substringAfter(cachePath)
            val localStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path
            if (localStorageDir == null) {
                Log.e(TAG, "Root storage directory (Downloads) was null, cannot continue")
                return@forEach
            }
            val filePathToCheck = localStorageDir + "/" + downloadCachePathToCheckAndCreate
            val directoryPathToCheck = File(filePathToCheck).parentFile
            // Nested zip folders from the manifest may not exist yet, so the parent directory is
            // created before DownloadManager writes into it.
            if (directoryPathToCheck != null && !directoryPathToCheck.exists()) {
                Log.e(TAG, "No such file")
                directoryPathToCheck.mkdirs()
            }

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, downloadCachePathToCheckAndCreate)

            val downloadRef = manager?.enqueue(request)
            if (downloadRef != null) {
                // Storing the DownloadManager ID links later completion broadcasts and queue
                // passes back to this record.
                item.downloadId = downloadRef
                item.downloadStatus = DownloadRecord.DownloadRecordStatus.DOWNLOADING
                DatabaseController(databaseService).updateDownloadRecord(item)
            } else { Log.e(TAG, "- Download has no ref id.?") }
        }

        // In case the issue was cancelled mid-way through the downloads being initially queued up
        val prospectiveCancellingIssue = DatabaseController(databaseService).getIssue(nextQueue[0].contentObjectId)
        // Records are marked CANCELLED here, but downloads already handed over stay with
        // DownloadManager. When one completes, onActionDownloadComplete sees CANCELLED and skips
        // unzipping.
        if (prospectiveCancellingIssue != null &&
                listOf(Issue.DownloadStatus.CANCELLING, Issue.DownloadStatus.CANCELLED).contains(prospectiveCancellingIssue.downloadStatus)) {
            nextQueue.forEach {
                val item = DatabaseController(databaseService).getDownloadRecord(it.id) ?: return@forEach
                cancelDownloadRecord(item)
            }
        }
    }
    // endregion

    // region Utility Functions
    // Finds the issue ID for a DownloadManager download ID
    private fun issueIdForDownloadReference(ref: Long): String? {
        // NOTE: Allow the download ID to not be unique
        val targetItems = DatabaseController(databaseService).getDownloadRecordsForDownloadId(ref)
        // When several records share a download ID, the first one's content object is used; no
        // record gives null.
        if (targetItems.isEmpty()) { return null }
        return targetItems[0].contentObjectId
    }

    /**
     * Receivers get only the issue ID, and this sends no status, so listeners must read the
     * current status from the database.
     */
    internal fun broadcastIssueUpdate(issue: Issue) {
        Log.i(TAG, "Issue status of ${issue.id} is now ${issue.downloadStatus}")
        val i = Intent("issueModified")
        i.putExtra("issueId", issue.id)
        broadcaster?.sendBroadcast(i)
    }

    /**
     * The extras are sent under the names "total" and "remaining" exactly as passed; the two
     * callers pass counts of batch records and byte counts respectively.
     */
    private fun broadcastIssueDownloadProgressed(issue: Issue, total: Int, remaining: Int) {
        val i = Intent("issueDownloadProgressed")
        i.putExtra("issueId", issue.id)
        i.putExtra("total", total)
        i.putExtra("remaining", remaining)
        Log.v(TAG, "Download progress of ${issue.id} - ${total - remaining} $total")
        broadcaster?.sendBroadcast(i)
    }

    /**
     * Builds "legacy/<legacyIssueId>", adding the text after the URL's last dot when useFileEnding
     * is set. Example: ID "42" and a URL ending "issue.zip" give "legacy/42.zip", or "legacy/42"
     * without the ending. A missing ID gives folder "0".
     */
    private fun subPathForIssue(issue: Issue, useFileEnding: Boolean): String {
        val issueFolder = issue.legacyIssueId ?: "0"
        val inputUrlChunks = issue.legacyUrl?.split(".") ?: listOf()
        val remotePdfEnding = inputUrlChunks[inputUrlChunks.size - 1]

        return "legacy/$issueFolder${if (useFileEnding) { ".$remotePdfEnding" } else {""}}"
    }

    /**
     * Canonicalises both paths, resolving ".." and symbolic links, then walks up the path's
     * parents looking for base; the base itself counts as inside. Example: base "/data/issues" and
     * path "/data/issues/../x" canonicalise to "/data/x", whose parents are "/data" and "/", so
     * the result is false.
     */
    private fun isInsideDirectory(base: File, path: String): Boolean {
        val baseFile = base.canonicalFile
        var current: File? = File(path).canonicalFile
        while (current != null) {
            if (current == baseFile) { return true }
            current = current.parentFile
        }
        return false
    }

    /**
     * With useFileEnding the zip name is appended as given, for example "legacy/42/pages/p1.zip".
     * Without it the last path segment is cut off: "pages/p1.zip" is prefixed to "/pages/p1.zip",
     * and length 12 minus 6 gives "/pages", so the result is "legacy/42/pages". An empty name
     * gives "legacy/42".
     */
    private fun subPathForStreamingIssue(issue: Issue, zipName: String, useFileEnding: Boolean): String {
        val issueFolder = issue.legacyIssueId ?: "0"
        val prefixedZipName = if (zipName.startsWith("/")) { zipName } else { "/$zipName" }

        return if (useFileEnding) { "legacy/$issueFolder${prefixedZipName}" }
        else {
            val trimmedZipNameArray = prefixedZipName.split("/")
            val trimmedZipNameLength = zipName.length - trimmedZipNameArray[trimmedZipNameArray.size - 1].length
            val trimmedZipName = prefixedZipName.substring(0, trimmedZipNameLength)
            "legacy/$issueFolder${trimmedZipName}"
        }
    }
    // endregion
}
