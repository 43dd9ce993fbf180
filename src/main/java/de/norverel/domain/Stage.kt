/*
 * Stage record with a random default UUID and an optional end time.
 */
package de.norverel.domain

import java.util.UUID

data class Stage(
    val id: UUID = UUID.randomUUID(),
    val title: String = "",
    val startedAtEpochMs: Long = 0,
    val endedAtEpochMs: Long? = null
)
