/*
 * Holds a single stage id string; data-class equality compares only that value.
 */
package de.norverel.data.remote.dto

data class CreateStageResponse(
    val stageId: String,
)
