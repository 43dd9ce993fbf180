/*
 * Turns one stage's database row, track points and photos into the detail screen's state, and
 * derives duration and average speed from the row. The factory passes the repository and stage id
 * to the view model, and its state keeps collecting for five seconds after the last collector
 * leaves.
 */
package de.norverel.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norverel.data.StageRepository
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.StageEntity
import de.norverel.data.db.TrackPointEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** stage stays null until the database emits it (or when no stage has the id). */
data class StageDetailUiState(
    val stage: StageEntity? = null,
    val durationSec: Long = 0,
    val avgSpeedKmh: Double = 0.0,
    val points: List<TrackPointEntity> = emptyList(),
    val photos: List<PhotoEntity> = emptyList(),
)

class StageDetailViewModel(repo: StageRepository, stageId: String) : ViewModel() {
    /**
     * The block reruns only when one of the three flows emits, so for a running stage "now" is the
     * time of that emission.
     */
    val uiState: StateFlow<StageDetailUiState> = combine(
        repo.observeStage(stageId), repo.observeTrackPoints(stageId), repo.observePhotos(stageId),
    ) { stage, points, photos ->
        // A running stage (no end time yet) counts up to now.
        val end = stage?.endedAtEpochMs ?: System.currentTimeMillis()
        // Example: a stage lasting 3_725_000 ms gives 3725 s. An end earlier than the start gives
        // 0 instead of a negative value.
        val durationSec = if (stage == null) 0L else ((end - stage.startedAtEpochMs) / 1000).coerceAtLeast(0)
        // Example: 12345 m over 3725 s is about 3.314 m/s, and times 3.6 that is about 11.93 km/h.
        // Zero seconds gives 0.0 rather than a division by zero.
        val avgSpeedKmh = if (stage == null || durationSec == 0L) 0.0 else stage.distanceMeters / durationSec * 3.6
        StageDetailUiState(stage, durationSec, avgSpeedKmh, points, photos)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StageDetailUiState())
}

class StageDetailViewModelFactory(
    private val repo: StageRepository,
    private val stageId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = StageDetailViewModel(repo, stageId) as T
}
