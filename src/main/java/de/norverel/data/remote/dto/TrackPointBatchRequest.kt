/*
 * Groups a list of track point DTOs so they travel together as one batch.
 */
package de.norverel.data.remote.dto

data class TrackPointBatchRequest(
    val points: List<TrackPointDto>,
)
