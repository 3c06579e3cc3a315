// Stand-in for the issue parcel of the imcreader renderer library, which no registry here serves.
// It carries what the app hands the renderer. It is not the vendor's code.
package com.immediate.imcreader.renderer

import android.os.Parcel
import android.os.Parcelable

class ParcelableIssue(var issueId: Long = 0, val issueFolderPath: String = "") : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(issueId)
        dest.writeString(issueFolderPath)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableIssue> = object : Parcelable.Creator<ParcelableIssue> {
            override fun createFromParcel(source: Parcel) = ParcelableIssue(source.readLong(), source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<ParcelableIssue>(size)
        }
    }
}
