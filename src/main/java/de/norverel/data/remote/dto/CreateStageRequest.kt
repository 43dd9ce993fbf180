/*
 * Carries a stage's client-side id, title, start and end time strings, and distance in meters.
 */
package de.norverel.data.remote.dto

data class CreateStageRequest(
    val clientStageId: String,
    val title: String,
    val startTime: String,
    val endTime: String,
    val distanceMeters: Double,
)
