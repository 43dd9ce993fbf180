/*
 * Groups an altitude that may be unknown with ascent and descent totals in one immutable value.
 */
package de.norverel.app

data class ElevationStats(
    val altitudeM: Double?,
    val ascentM: Double,
    val descentM: Double,
)
