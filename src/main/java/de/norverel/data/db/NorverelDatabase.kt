/*
 * Defines the Room database holding stages, their track points and photos, and hands out one
 * shared instance through get(). Callers reach the tables only through the three DAO accessors.
 * Older database files reach version 3 by running the two migrations in sequence, each adding one
 * column to stages.
 */
package de.norverel.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [StageEntity::class, TrackPointEntity::class, PhotoEntity::class],
    version = 3,
    exportSchema = true,
)
abstract class NorverelDatabase : RoomDatabase() {
    abstract fun stageDao(): StageDao

    abstract fun trackPointDao(): TrackPointDao

    abstract fun photoDao(): PhotoDao

    companion object {
        /**
         * Marked volatile so a thread that skips the lock still sees an instance fully published
         * by another thread.
         */
        @Volatile private var INSTANCE: NorverelDatabase? = null

        // v1 -> v2: adds "lastUploadedTrackPointSeq" to track upload progress by sequence number.
        private val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // NOT NULL needs a default, so existing rows get 0 when the column is added.
                    db.execSQL(
                        "ALTER TABLE stages ADD COLUMN lastUploadedTrackPointSeq INTEGER NOT NULL DEFAULT 0",
                    )
                }
            }

        // v2 -> v3: adds "localDataPurged" to mark finalized stages whose local raw points/photos
        // have been deleted.
        private val MIGRATION_2_3 =
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        "ALTER TABLE stages\nADD COLUMN localDataPurged INTEGER NOT NULL DEFAULT 0",
                    )
                }
            }

        fun get(context: Context): NorverelDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two databases, and applicationContext keeps the instance from holding a
                // shorter-lived context.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, NorverelDatabase::class.java, "norverel.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
            .build().also { INSTANCE = it }
            }
    }
}
