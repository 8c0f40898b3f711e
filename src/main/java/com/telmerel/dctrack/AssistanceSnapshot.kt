/*
 * Immutable copy of the single assistance state row and its pending-event count.
 */
package com.telmerel.dctrack

data class AssistanceSnapshot(
    val identity: String,
    val level: String,
    val pendingCount: Int,
    val lastSentAt: Long,
    val error: String,
)
