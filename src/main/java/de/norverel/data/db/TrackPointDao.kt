/*
 * Stores raw track points per stage. Observers read them in timestamp order, while upload reads
 * them in id-ordered batches, and all points of a stage are removed with one delete.
 */
package de.norverel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    /**
     * No conflict strategy is given, so Room's default abort applies to a duplicate id.
     */
    @Insert suspend fun insert(point: TrackPointEntity)

    @Query("SELECT * FROM track_points WHERE stageId = :stageId ORDER BY timestampEpochMs")
    fun observeTrackPoints(stageId: String): Flow<List<TrackPointEntity>>

    /** Batch of points after the given id, in id order. Used during upload. */
    @Query(
        "SELECT * FROM track_points WHERE stageId = :stageId AND id > :afterId ORDER BY id ASC LIMIT :limit",
    ) suspend fun getBatch(
        stageId: String,
        afterId: Long,
        limit: Int,
    ): List<TrackPointEntity>

    @Query("DELETE FROM track_points WHERE stageId = :stageId")
    suspend fun deleteForStage(stageId: String)
}
