package de.norverel.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The id is a random UUID made on the device, so it is unique before any upload; serverId is
 * stored separately.
 */
@Entity(tableName = "stages")
data class StageEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(), // local id
    val title: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long?,
    val distanceMeters: Double,
    // Upload/sync metadata
    val serverId: String? = null, // server-assigned id after first upload
    val uploadState: Int = 0, // 0=pending,1=in-progress,2=done,-1=error
    val lastUploadedTrackPointId: Long = 0L, // last local row id successfully uploaded
    val lastUploadedTrackPointSeq: Int = 0, // last local seq successfully uploaded
    val finalizedOnServer: Boolean = false, // server-side finalize succeeded
    val lastUploadError: String? = null,
    // Local storage lifecycle:
    // true = raw track points and photos were purged after server finalization.
    val localDataPurged: Boolean = false,
) {
    companion object {
        /**
         * Starts the stage at the current time with zero distance. endedAtEpochMs stays null until
         * finishStage sets it.
         */
        fun new(title: String): StageEntity =
            StageEntity(
                title = title,
                startedAtEpochMs = System.currentTimeMillis(),
                endedAtEpochMs = null,
                distanceMeters = 0.0,
            )
    }
}
