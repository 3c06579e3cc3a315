package uk.co.dorvifen.fabricmobile.devapp.data.models

/** One file of an issue download. Records sharing a [queueTime] form one batch. */
data class DownloadRecord(
    val id: String = "",
    val queueTime: Long = 0,
    val downloadSerial: Int = 0,
    var downloadId: Long? = null,
    val contentObjectId: String = "",
    val sourceUrl: String = "",
    val tempPath: String = "",
    val localFilePath: String = "",
    var downloadStatus: DownloadRecordStatus = DownloadRecordStatus.QUEUED,
) {
    enum class DownloadRecordStatus { QUEUED, DOWNLOADING, DOWNLOADED, UNZIPPING, FAILED, CANCELLING, CANCELLED }
}
