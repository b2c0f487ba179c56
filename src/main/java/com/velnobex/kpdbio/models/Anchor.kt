/*
 * Room row tying a concept number and book name to an anchor string; id 0 lets Room generate the
 * key.
 */
package com.velnobex.kpdbio.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "anchor")
data class Anchor(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "concept") val concept: Int,
    @ColumnInfo(name = "book") val book: String,
    @ColumnInfo(name = "anchor") val anchor: String
)
