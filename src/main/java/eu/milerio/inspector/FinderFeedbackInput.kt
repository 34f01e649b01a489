/*
 * Snapshot of connection, signal, timing and user toggles that each policy tick checks.
 */
package eu.milerio.inspector

data class FinderFeedbackInput(
    val active: Boolean,
    val connected: Boolean,
    val foreground: Boolean,
    val signalDbm: Double?,
    val receivedElapsedMs: Long?,
    val sound: Boolean,
    val haptics: Boolean
)
