/*
 * Describes one track point: sequence number, timestamp string, latitude, longitude, altitude,
 * speed and accuracy as doubles.
 */
package de.norverel.data.remote.dto

data class TrackPointDto(
    val seq: Int,
    val ts: String,
    val lat: Double,
    val lon: Double,
    val altM: Double,
    val speedMps: Double,
    val accuracyM: Double,
)
