/*
 * Stage session state keyed by a string id, defaulting to IDLE with no times.
 */
package de.norverel.domain

data class StageSession(
    val stageId: String = "",
    val title: String = "",
    val status: StageStatus = StageStatus.IDLE,
    val startedAtEpochMs: Long? = null,
    val endedAtEpochMs: Long? = null
)
