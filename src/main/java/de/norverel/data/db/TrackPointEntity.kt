/*
 * Room row for one recorded location fix of a stage; nullable speed, altitude and vertical
 * accuracy hold readings a fix may lack.
 */
package de.norverel.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Composite index serves lookups filtered by stageId and ordered or ranged by timestamp.
 */
@Entity(
    tableName = "track_points",
    indices = [Index(value = ["stageId", "timestampEpochMs"])]
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stageId: String,
    val lat: Double,
    val lon: Double,
    val timestampEpochMs: Long,
    val accuracyM: Float,
    val speedMps: Float?,
    val altitudeM: Double?,
    val verticalAccuracyM: Float?
)
