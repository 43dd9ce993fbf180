package de.norverel.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norverel.data.StageRepository
import de.norverel.data.db.TrackPointEntity
import de.norverel.tracking.StageSessionStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(private val repo: StageRepository) : ViewModel() {

    private val sessionFlow  = StageSessionStore.session

    /**
     * flatMapLatest cancels the previous stage's query whenever the session changes, so values
     * never mix stages. A blank stageId emits 0 without querying.
     */
    private val countFlow: Flow<Int> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(0) else repo.observeTrackPointCount(s.stageId)
    }

    /**
     * A null distance from the repository is reported as 0.0.
     */
    private val distanceFlow: Flow<Double> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(0.0)
        else repo.observeDistanceMeters(s.stageId).map { it ?: 0.0 }
    }

    private val pointsFlow: Flow<List<TrackPointEntity>> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(emptyList()) else repo.observeTrackPoints(s.stageId)
    }

    /**
     * Elevation stats are recomputed from the full point list on every emission.
     * WhileSubscribed(5_000) keeps the queries running 5 s after the last collector leaves, so a
     * quick resubscription does not restart them.
     */
    val uiState: StateFlow<MainUiState> = combine(
        sessionFlow, countFlow, distanceFlow, pointsFlow,
    ) { session, count, distance, points ->
        val stats = computeElevationStats(points)
        MainUiState(
            status              = session.status,
            stageId             = session.stageId,
            pointCount          = count,
            distanceMeters      = distance,
            points              = points,
            altitudeM           = stats.altitudeM,
            ascentM             = stats.ascentM,
            descentM            = stats.descentM,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MainUiState(),
    )
}

class MainViewModelFactory(private val repo: StageRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repo) as T
}
