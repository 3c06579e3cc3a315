package uk.co.dorvifen.fabricmobile.devapp.data.models

import java.io.File

/** An issue of the magazine as the feed lists it, plus its state on this device. [publishDate] is in epoch seconds. */
data class Issue(
    val id: String = "",
    var downloadStatus: DownloadStatus = DownloadStatus.NOT_DOWNLOADED,
    val legacyType: PdfFormat? = null,
    val legacyUrl: String? = null,
    val legacyIssueId: String? = null,
    var legacyRootDirectory: File? = null,
    val legacyManifestFile: File? = null,
    var owned: Boolean = false,
    val productSku: String? = null,
    var lastOpenedPage: Int? = null,
    val publishDate: Long = 0,
    val special: Boolean = false,
    val free: Boolean = false,
) {
    enum class DownloadStatus {
        NOT_DOWNLOADED, PREPARING, PREPARING_UPDATE, QUEUED, QUEUED_UPDATE, DOWNLOADING, DOWNLOADING_UPDATE,
        UNZIPPING, UNZIPPING_UPDATE, DOWNLOADED, FAILED, CANCELLING, CANCELLED, UPDATE_NEEDED, REMOVED
    }

    enum class PdfFormat { STREAMING, NON_STREAMING }
}
