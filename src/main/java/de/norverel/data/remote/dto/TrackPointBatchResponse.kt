/*
 * Holds two counts for a batch of track points: how many were inserted and how many were ignored.
 */
package de.norverel.data.remote.dto

data class TrackPointBatchResponse(
    val insertedCount: Int,
    val ignoredCount: Int,
)
