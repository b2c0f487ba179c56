/*
 * Search result model that Jackson fills from JSON, ignoring unknown fields, and that Android can
 * pass through a Parcel via CREATOR.
 */
package com.velnobex.kpdbio.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * @property unit id of unit
 * @property chapter id of chapter
 * @property concept id of concept
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class SearchItem() : Parcelable {

    var unit: Int = 0

    var chapter: Int = 0

    var concept: Int = 0

    lateinit var highlight: String

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back identically;
     * changing one side alone shifts every following value.
     */
    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeInt(unit)
        parcel.writeInt(chapter)
        parcel.writeInt(concept)
        parcel.writeString(highlight)
    }

    constructor(parcel: Parcel) : this() {
        unit = parcel.readInt()
        chapter = parcel.readInt()
        concept = parcel.readInt()
        // A null string read from the parcel becomes an empty string, because highlight is a
        // non-null lateinit property.
        highlight = parcel.readString() ?: ""
    }

    companion object CREATOR : Parcelable.Creator<SearchItem> {
        override fun createFromParcel(parcel: Parcel): SearchItem {
            return SearchItem(parcel)
        }

        override fun newArray(size: Int): Array<SearchItem?> {
            return arrayOfNulls(size)
        }
    }
}
