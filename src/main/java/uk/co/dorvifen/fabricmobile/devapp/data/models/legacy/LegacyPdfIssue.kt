/*
 * Describes a legacy PDF issue stored on the device: downloadZips parses the manifest JSON again
 * on every read, and gives an empty list when the manifest has no "downloadZips" array, while the
 * numeric issueId goes into the renderer's ParcelableIssue.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models.legacy

import com.immediate.imcreader.renderer.ParcelableIssue
import org.json.JSONObject

class LegacyPdfIssue(
    val id: String = "",
    val issueId: Int = 0,
    val manifestJsonString: String = "",
    val issueFolderLocation: String = "",
) {
    /** The zip paths the manifest lists, relative to the manifest's folder. */
    val downloadZips: List<String>
        get() {
            val zips = JSONObject(manifestJsonString).optJSONArray("downloadZips") ?: return emptyList()
            return List(zips.length()) { zips.getString(it) }
        }

    fun toParcelableIssue(issueFolderPath: String) = ParcelableIssue(issueId.toLong(), issueFolderPath)
}
