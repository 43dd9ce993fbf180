/*
 * Holds one immutable snapshot of the live recording screen. Its defaults describe an idle session
 * with no stage id, points or elevation.
 */
package de.norverel.app

import de.norverel.data.db.TrackPointEntity
import de.norverel.domain.StageStatus

data class MainUiState(
    val status: StageStatus = StageStatus.IDLE,
    val stageId: String = "",
    val pointCount: Int = 0,
    val distanceMeters: Double = 0.0,
    val points: List<TrackPointEntity> = emptyList(),
    val altitudeM: Double? = null,
    val ascentM: Double = 0.0,
    val descentM: Double = 0.0,
)
