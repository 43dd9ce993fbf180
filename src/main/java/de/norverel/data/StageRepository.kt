/*
 * Passes every call straight to one of three Room DAOs. Stage, track point and photo data are
 * exposed as Flows for the screens to observe, and photos can also be written through one
 * suspending insert.
 */
package de.norverel.data

import de.norverel.data.db.PhotoDao
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.StageDao
import de.norverel.data.db.StageEntity
import de.norverel.data.db.TrackPointDao
import de.norverel.data.db.TrackPointEntity

import kotlinx.coroutines.flow.Flow

/**
 * Dünne Schicht über den Room-DAOs für die UI-Screens.
 */
class StageRepository(
    private val stageDao: StageDao,
    private val trackPointDao: TrackPointDao,
    private val photoDao: PhotoDao,
) {
    fun observeAllStages(): Flow<List<StageEntity>> = stageDao.observeAllStages()

    /**
     * The Flow's element is nullable, so the DAO's null passes on unchanged and callers must
     * handle it.
     */
    fun observeStage(stageId: String): Flow<StageEntity?> = stageDao.observeStage(stageId)

    fun observeTrackPointCount(stageId: String): Flow<Int> = stageDao.observeTrackPointCount(stageId)

    /**
     * The distance is nullable and is passed through as is, so callers choose their own fallback.
     */
    fun observeDistanceMeters(stageId: String): Flow<Double?> = stageDao.observeDistanceMeters(stageId)

    fun observeTrackPoints(stageId: String): Flow<List<TrackPointEntity>> =
        trackPointDao.observeTrackPoints(stageId)

    /**
     * Suspends until the DAO insert finishes and returns its Long result unchanged.
     */
    suspend fun addPhoto(photo: PhotoEntity): Long = photoDao.insert(photo)

    fun observePhotos(stageId: String): Flow<List<PhotoEntity>> = photoDao.observePhotos(stageId)
}
