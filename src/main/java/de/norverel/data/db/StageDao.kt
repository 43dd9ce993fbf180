/*
 * Gives access to the stages table plus a per-stage track-point count. Flow methods re-run
 * whenever Room sees the queried table change, so observers follow live progress, while suspend
 * methods update a few columns by local id. The upload state follows the codes in StageEntity's
 * comment: finishStage sets 0, markUploaded sets 2, setUploadState sets any code together with its
 * error text, and resetUploadForStage rolls every progress field back.
 */
package de.norverel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StageDao {
    /**
     * IGNORE leaves the existing row untouched if a stage with the same id already exists, so a
     * repeated insert cannot wipe upload progress.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insert(stage: StageEntity)

    @Query("SELECT * FROM stages ORDER BY startedAtEpochMs DESC")
    fun observeStages(): Flow<List<StageEntity>>

    @Query("SELECT * FROM stages ORDER BY startedAtEpochMs DESC") fun observeAllStages(): Flow<List<StageEntity>>

    @Query("SELECT * FROM stages WHERE id = :stageId") fun observeStage(stageId: String): Flow<StageEntity?>

    @Query("SELECT * FROM stages WHERE id = :stageId") suspend fun getById(stageId: String): StageEntity?

    @Query("SELECT distanceMeters FROM stages WHERE id = :stageId") fun observeDistanceMeters(stageId: String): Flow<Double?>

    /**
     * Counts rows of track_points rather than stages, so this Flow re-runs whenever points are
     * inserted or deleted.
     */
    @Query("SELECT COUNT(*) FROM track_points WHERE stageId = :stageId")
    fun observeTrackPointCount(stageId: String): Flow<Int>

    @Query("UPDATE stages SET serverId = :serverId WHERE id = :id")
    suspend fun setServerId(
        id: String,
        serverId: String,
    )

    /**
     * err defaults to null, so a call without it also clears any earlier error text.
     */
    @Query("UPDATE stages SET uploadState = :state, lastUploadError = :err WHERE id = :id")
    suspend fun setUploadState(
        id: String,
        state: Int,
        err: String? = null,
    )

    @Query(
        "UPDATE stages SET uploadState = 2 WHERE id = :id",
    )
    suspend fun markUploaded(id: String)

    @Query(
        "UPDATE stages SET lastUploadedTrackPointId = :tpId WHERE id = :id",
    ) suspend fun setLastUploadedTrackPointId(
        id: String,
        tpId: Long,
    )

    @Query("UPDATE stages SET lastUploadedTrackPointSeq = :seq WHERE id = :id")
    suspend fun setLastUploadedTrackPointSeq(
        id: String,
        seq: Int,
    )

    @Query("UPDATE stages SET localDataPurged = :purged WHERE id = :id")
    suspend fun markLocalDataPurged(
        id: String,
        purged: Boolean,
    )

    @Query(
        "SELECT * FROM stages WHERE localDataPurged = 1 ORDER BY startedAtEpochMs DESC",
    ) fun observePurgedStages(): Flow<List<StageEntity>>

    @Query(
        "UPDATE stages SET endedAtEpochMs = :endedAt, uploadState = 0 WHERE id = :id",
    ) // uploadState reset to PENDING
    suspend fun finishStage(
        id: String,
        endedAt: Long,
    )

    @Query("UPDATE stages SET title = :title WHERE id = :stageId") suspend fun updateTitle(
        stageId: String,
        title: String,
    )

    @Query("UPDATE stages SET distanceMeters = :distance WHERE id = :id")
    suspend fun updateDistance(
        id: String,
        distance: Double,
    )

    @Query("DELETE FROM stages WHERE id = :id") suspend fun deleteById(id: String)

    /**
     * Zeroes both progress cursors and the finalize flag, so the next upload starts again from the
     * first track point; serverId keeps its value.
     */
    @Query(
        "UPDATE stages SET uploadState = 0, finalizedOnServer = 0, lastUploadError = NULL, lastUploadedTrackPointId = 0, lastUploadedTrackPointSeq = 0 WHERE id = :id",
    ) suspend fun resetUploadForStage(id: String)
}
