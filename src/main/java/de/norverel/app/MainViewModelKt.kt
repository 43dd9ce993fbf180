@file:JvmName("MainViewModelKt")

package de.norverel.app

import de.norverel.data.db.TrackPointEntity
import kotlin.math.abs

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
        // With 2 or 4 readings this takes the upper middle value, e.g. [100, 101, 103, 104] gives
        // 103.
        smoothedAltitude = sorted[sorted.size / 2]

        val previous = lastAltitude
        if (previous == null) {
            lastAltitude = smoothedAltitude
            continue
        }

        // Changes below the deadband are treated as noise
        val deltaAltitude = smoothedAltitude - previous
        // The baseline moves only when a change is counted, so slow climbs still add up: smoothed
        // 100, 101, 102 skips 101, then adds 2 m.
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

    // altitudeM stays null when no point passed the filters.
    return ElevationStats(
        altitudeM = smoothedAltitude,
        ascentM = gain,
        descentM = loss,
    )
}

private fun TrackPointEntity.isReliable(minVerticalAccuracyMeters: Float): Boolean {
    if (altitudeM == null) return false
    val acc = verticalAccuracyM
    // A missing vertical accuracy counts as reliable.
    return acc == null || acc <= minVerticalAccuracyMeters
}
