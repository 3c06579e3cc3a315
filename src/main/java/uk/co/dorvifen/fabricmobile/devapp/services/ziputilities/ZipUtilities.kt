/*
 * Extracts a zip archive into a directory entry by entry, answering false when an entry would land
 * outside it or an IOException occurs.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.ziputilities

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object ZipUtilities {
    private val TAG = "Fabric." + ZipUtilities::class.java.simpleName

    /** True when every entry was written under destDir; an entry that would land outside it fails the unzip. */
    fun unzip(zipFile: File, destDir: File): Boolean {
        val base = destDir.canonicalFile
        try {
            ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val target = File(base, entry.name).canonicalFile
                    // The added separator keeps a sibling such as out2 from passing for a base
                    // named out; an entry that resolves to the base itself fails too, and files
                    // already written stay on disk.
                    if (!target.path.startsWith(base.path + File.separator)) {
                        Log.e(TAG, "Refusing entry outside ${base.path}: ${entry.name}")
                        return false
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        // ZipInputStream reads stop at the end of the current entry, so only that
                        // entry's bytes are copied.
                        target.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Could not unzip ${zipFile.path}", e)
            return false
        }
    }
}
