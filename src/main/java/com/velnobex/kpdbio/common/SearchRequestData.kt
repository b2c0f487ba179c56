/*
 * Carries the parameters of a search request between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them back in
 * exactly that order, so the two must change together.
 */
package com.velnobex.kpdbio.common

import android.os.Parcel
import android.os.Parcelable

class SearchRequestData(
    val book: String,
    val units: String?,
    val chapters: String?,

    val concepts: String,
    val query: String,
    val sort: String,
    val maxMatches: Int,
    val fullMatch: Boolean

) : Parcelable {

    /**
     * A null read for a non-null field becomes an empty string, while units and chapters stay
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(book)
        parcel.writeString(units)
        parcel.writeString(chapters)
        parcel.writeString(concepts)
        parcel.writeString(query)
        parcel.writeString(sort)
        parcel.writeInt(maxMatches)
        // The Boolean is stored as a byte, 1 or 0, and is read back as true for any byte other
        // than zero.
        parcel.writeByte(if (fullMatch) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchRequestData> {
        override fun createFromParcel(parcel: Parcel): SearchRequestData {
            return SearchRequestData(parcel)
        }

        override fun newArray(size: Int): Array<SearchRequestData?> {
            return arrayOfNulls(size)
        }
    }
}
