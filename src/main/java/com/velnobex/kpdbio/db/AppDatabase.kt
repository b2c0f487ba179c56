/*
 * Room database holding only the Anchor entity, shared as one process-wide instance built on first
 * request from the application context.
 */
package com.velnobex.kpdbio.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.velnobex.kpdbio.models.Anchor

@Database(entities = [Anchor::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun anchorDao(): AnchorDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile read skips the lock once built, and the re-check inside synchronized
            // stops two threads from both building; a version mismatch drops and recreates tables
            // rather than migrating.
            instance ?: synchronized(this) {
                if (instance == null) instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "database"
                ).fallbackToDestructiveMigration().build()
            }
            return instance!!
        }
    }
}
