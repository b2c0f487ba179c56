/*
 * Room access for the anchor table: inserts replace on key conflict, so reinserting an existing id
 * overwrites that row; rows are fetched by concept or deleted singly or by book.
 */
package com.velnobex.kpdbio.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.velnobex.kpdbio.models.Anchor

@Dao
interface AnchorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(anchor: Anchor)

    @Query("SELECT * FROM anchor WHERE concept = :concept")
    fun getOne(concept: Int): Anchor

    @Delete
    fun delete(vararg anchors: Anchor)

    @Query("DELETE FROM anchor WHERE book = :name")
    fun deleteAnchorsForBook(name: String)
}
