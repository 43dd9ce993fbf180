/*
 * Pairs a stage id string with a Boolean telling whether that stage is finalized.
 */
package de.norverel.data.remote.dto

data class FinalizeResponse(
    val stageId: String,
    val finalized: Boolean,
)
