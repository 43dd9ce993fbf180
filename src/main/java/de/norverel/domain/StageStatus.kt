/*
 * Lists the four states a StageSession's status can take.
 */
package de.norverel.domain

enum class StageStatus { IDLE, RECORDING, FINISHED, PAUSED }
