/*
 * Reads and writes photo rows by stage, with every query ordered by capture time. Upload code sets
 * the uploaded flag one photo id at a time and can clear it for a whole stage so every photo is
 * sent again.
 */
package de.norverel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {
    /**
     * REPLACE with the default id 0 lets Room assign a new row id, which is returned; passing an
     * existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(photo: PhotoEntity): Long

    @Query("SELECT * FROM photos WHERE stageId = :stageId ORDER BY timestampEpochMs")
    fun observePhotos(stageId: String): Flow<List<PhotoEntity>>

    @Query("SELECT * FROM photos WHERE stageId = :stageId ORDER BY timestampEpochMs")
    suspend fun getForStage(stageId: String): List<PhotoEntity>

    @Query("SELECT * FROM photos WHERE stageId = :stageId AND uploaded = 0 ORDER BY timestampEpochMs")
    suspend fun getNotUploaded(stageId: String): List<PhotoEntity>

    @Query("UPDATE photos SET uploaded = 1 WHERE id = :photoId")
    suspend fun markUploaded(photoId: Long)

    @Query("UPDATE photos SET uploaded = 0 WHERE stageId = :stageId")
    suspend fun resetPhotosForStage(stageId: String)

    @Query("DELETE FROM photos WHERE stageId = :stageId") suspend fun deleteForStage(stageId: String)
}
