/*
 * Builds the live screen state for the current tracking stage. It follows the shared session and,
 * for each stage id, switches to that stage's point count, distance and track point streams from
 * the repository. These are merged with elevation figures computed from the points and held as a
 * StateFlow while the screen observes it. A blank stage id yields zero, 0.0 and an empty list
 * instead of a query.
 */
package de.norverel.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norverel.data.StageRepository
import de.norverel.data.db.TrackPointEntity
import de.norverel.tracking.StageSessionStore
import kotlin.math.abs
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
     * from an old stage never reach the merged state.
     */
    private val countFlow: Flow<Int> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(0) else repo.observeTrackPointCount(s.stageId)
    }

    private val distanceFlow: Flow<Double> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(0.0)
        else repo.observeDistanceMeters(s.stageId).map { it ?: 0.0 }
    }

    private val pointsFlow: Flow<List<TrackPointEntity>> = sessionFlow.flatMapLatest { s ->
        if (s.stageId.isBlank()) flowOf(emptyList()) else repo.observeTrackPoints(s.stageId)
    }

    /**
     * Any emission from the four flows recomputes the elevation figures over the whole point list.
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

internal fun computeElevationStats(
    points: List<TrackPointEntity>,
): ElevationStats {
    val minVerticalAccuracyMeters = 12f
    val smoothingWindow = 5
    val deadbandMeters = 1.5

    var lastAltitude: Double? = null
    var gain = 0.0
    var loss = 0.0
    var smoothedAltitude: Double? = null
    val window = ArrayDeque<Double>(smoothingWindow)

    for (point in points) {
        if (!point.isReliable(minVerticalAccuracyMeters)) continue

        val rawAltitude = point.altitudeM ?: continue
        // Median of the most recent readings
        window.addLast(rawAltitude)
        if (window.size > smoothingWindow) window.removeFirst()
        val sorted = window.toList().sorted()
        // The median is taken over up to five readings, e.g. [100, 103, 101] sorts to [100, 101,
        // 103] and index 1 gives 101. With four readings, size / 2 picks the upper middle value.
        smoothedAltitude = sorted[sorted.size / 2]

        val previous = lastAltitude
        // The first reliable point only sets the baseline and adds no ascent or descent.
        if (previous == null) {
            lastAltitude = smoothedAltitude
            continue
        }

        // Changes below the deadband are treated as noise
        val deltaAltitude = smoothedAltitude - previous
        // The baseline stays put when a change is skipped, so slow drift still counts. From 100 m,
        // a smoothed 101.2 is skipped, and a later 101.6 adds 1.6 m of ascent.
        if (abs(deltaAltitude) < deadbandMeters) {
            continue
        }

        if (deltaAltitude > 0) {
            gain += deltaAltitude
        } else {
            loss += -deltaAltitude
        }
        lastAltitude = smoothedAltitude
    }

    // altitudeM is the last smoothed value, or null when no point passed the filter.
    return ElevationStats(
        altitudeM = smoothedAltitude,
        ascentM = gain,
        descentM = loss,
    )
}

/**
 * A point counts when it has an altitude and its vertical accuracy is unknown or at most the given
 * limit.
 */
private fun TrackPointEntity.isReliable(minVerticalAccuracyMeters: Float): Boolean {
    if (altitudeM == null) return false
    val acc = verticalAccuracyM
    return acc == null || acc <= minVerticalAccuracyMeters
}
