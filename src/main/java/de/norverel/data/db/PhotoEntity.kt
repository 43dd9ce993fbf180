/*
 * Room entity for the photos table; lat and lon are nullable, so a photo can be stored without a
 * position.
 */
package de.norverel.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stageId: String,
    val imageUri: String,
    val timestampEpochMs: Long,
    val lat: Double?,
    val lon: Double?,
    val note: String? = null,
    val uploaded: Boolean = false,
)
